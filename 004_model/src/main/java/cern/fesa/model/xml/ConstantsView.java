package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The constants of a class design with their evaluated values. A constant is a custom type
 * 
 * <pre>
 * &lt;custom-types&gt;
 *     &lt;constant name="HALF" type="int32_t" value="8"/&gt;
 *     &lt;constant name="SIZE" type="int32_t" value="2 * (HALF + 1)"/&gt;
 *     &lt;constant name="LABEL" type="string" value="SIZE"/&gt;
 * &lt;/custom-types&gt;
 * </pre>
 * 
 * whose value may name other constants of the design and use + - * / and parentheses. The
 * evaluated value has each such name replaced by that constant's evaluated value and the arithmetic
 * done, in integers when no number has a decimal point (SIZE gives "18"). A value that is no
 * arithmetic, such as "true", is given with the names replaced only; string constants are given
 * as written. All values are evaluated on construction, so a bad value fails here.
 */
public class ConstantsView
{
    private static final String CONSTANTS = "/equipment-model/custom-types/constant";

    private static final Pattern NAME = Pattern.compile("\\b[A-Za-z_]\\w*\\b");

    private static final Pattern ARITHMETIC = Pattern.compile("[0-9.\\s()+*/-]+");

    private final List<Element> constants;

    private final Map<String, Element> constantsByName = new HashMap<>();

    private final Map<String, String> evaluatedValues = new HashMap<>();

    /**
     * @param projectPath
     *            the project of the design; not needed, as values name only constants of the
     *            design itself
     */
    public ConstantsView(DesignClass design, File projectPath) throws FesaException
    {
        this.constants = design.getElements(CONSTANTS);
        for (Element constant : this.constants)
        {
            this.constantsByName.put(constant.getAttribute("name"), constant);
        }
        for (Element constant : this.constants)
        {
            this.evaluate(constant, new HashSet<>());
        }
    }

    /**
     * @return the live constant elements of the design
     */
    public List<Element> getDesignConstants()
    {
        return this.constants;
    }

    public String getType(Element constant)
    {
        return constant.getAttribute("type");
    }

    public String getEvaluatedValue(Element constant)
    {
        return this.evaluatedValues.get(constant.getAttribute("name"));
    }

    private String evaluate(Element constant, Set<String> pending)
    {
        String name = constant.getAttribute("name");
        if (this.evaluatedValues.containsKey(name))
        {
            return this.evaluatedValues.get(name);
        }
        if (!pending.add(name))
        {
            throw new IllegalStateException("Constant " + name + " refers to itself");
        }

        String value = constant.getAttribute("value");
        if (!this.getType(constant).equals(DesignClass.ConstantType.STRING.toString()))
        {
            StringBuilder replaced = new StringBuilder();
            Matcher matcher = NAME.matcher(value);
            while (matcher.find())
            {
                Element referenced = this.constantsByName.get(matcher.group());
                matcher.appendReplacement(replaced, referenced == null ? matcher.group()
                        : Matcher.quoteReplacement(this.evaluate(referenced, pending)));
            }
            matcher.appendTail(replaced);
            value = replaced.toString();

            if (ARITHMETIC.matcher(value).matches())
            {
                value = new Arithmetic(value).evaluate();
            }
        }

        this.evaluatedValues.put(name, value);
        return value;
    }

    /**
     * Evaluates + - * / and parentheses over numbers, with the usual precedence.
     */
    private static class Arithmetic
    {
        private final String text;

        private final boolean integral;

        private int position;

        Arithmetic(String text)
        {
            this.text = text.replaceAll("\\s", "");
            this.integral = !text.contains(".");
        }

        String evaluate()
        {
            double result = this.sum();
            if (this.position != this.text.length())
            {
                throw new IllegalArgumentException("Cannot evaluate " + this.text);
            }
            return this.integral ? String.valueOf((long) result) : String.valueOf(result);
        }

        private double sum()
        {
            double result = this.product();
            while (this.position < this.text.length() && "+-".indexOf(this.text.charAt(this.position)) >= 0)
            {
                char operator = this.text.charAt(this.position++);
                double operand = this.product();
                result = operator == '+' ? result + operand : result - operand;
            }
            return result;
        }

        private double product()
        {
            double result = this.factor();
            while (this.position < this.text.length() && "*/".indexOf(this.text.charAt(this.position)) >= 0)
            {
                char operator = this.text.charAt(this.position++);
                double operand = this.factor();
                if (operator == '*')
                {
                    result = result * operand;
                } else
                {
                    // Integer division truncates, as in the generated C++ code.
                    result = this.integral ? (long) result / (long) operand : result / operand;
                }
            }
            return result;
        }

        private double factor()
        {
            if (this.position < this.text.length() && this.text.charAt(this.position) == '-')
            {
                this.position++;
                return -this.factor();
            }
            if (this.position < this.text.length() && this.text.charAt(this.position) == '(')
            {
                this.position++;
                double result = this.sum();
                if (this.position >= this.text.length() || this.text.charAt(this.position++) != ')')
                {
                    throw new IllegalArgumentException("Missing ) in " + this.text);
                }
                return result;
            }
            int start = this.position;
            while (this.position < this.text.length()
                    && (Character.isDigit(this.text.charAt(this.position)) || this.text.charAt(this.position) == '.'))
            {
                this.position++;
            }
            // An empty or malformed number throws NumberFormatException.
            return Double.parseDouble(this.text.substring(start, this.position));
        }
    }
}
