package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.control.validation.internal.FesaHandler;
import cern.fesa.control.validation.internal.ValidationRule;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.xdv.clx.base.ClxValidator;
import org.xml.sax.SAXException;

/**
 * Validates modeling documents in three steps: the document is parsed against its schema (with
 * its includes), then checked by the CLX rule files that the schema names and by every registered
 * {@link ValidationRule}. The last two steps run only on a document that passes the schema.
 */
public class Validator
{
    private static final ILogger LOGGER = LoggingManager.getLogger(Validator.class.getName());

    private static final String VALIDATION_FEATURE = "http://xml.org/sax/features/validation";

    private static final String SCHEMA_FEATURE = "http://apache.org/xml/features/validation/schema";

    private static final String XINCLUDE_FEATURE = "http://apache.org/xml/features/xinclude";

    /**
     * FesaHandler asks the parser for the current element, which a deferred DOM cannot give.
     */
    private static final String DEFER_NODE_EXPANSION_FEATURE =
        "http://apache.org/xml/features/dom/defer-node-expansion";

    private static final String GRAMMAR_POOL_PROPERTY = "http://apache.org/xml/properties/internal/grammar-pool";

    /**
     * @param fesaDocument the document to validate
     * @param fix true to let the rules repair the document first; it is written back when a rule
     *            modified it, and the errors returned are those left
     * @return the warnings and errors found, empty for a valid document
     */
    public List<FesaDocumentError> validate(FesaDocument fesaDocument, boolean fix) throws FesaException
    {
        File projectPath = fesaDocument.getProjectPath();
        Collection<ValidationRule> rules = ServiceLocator.getServices(ValidationRule.class);

        if (fix)
        {
            FesaEntity entity = fesaDocument.read();
            boolean modified = false;
            for (ValidationRule rule : rules)
            {
                modified |= rule.fix(projectPath, entity);
            }
            if (modified)
            {
                fesaDocument.write(entity);
            }
        }

        DOMParser parser = new DOMParser();
        List<FesaDocumentError> errors = parse(fesaDocument, parser);
        if (containsError(errors))
        {
            return errors;
        }

        FesaEntity entity = fesaDocument.read();
        try
        {
            for (ClxValidator clxValidator : FesaGrammarPool.getInstance().getClxValidators(entity.getSchema(),
                entity.getFesaVersion()))
            {
                for (String violation : clxValidator.validate(parser.getDocument()))
                {
                    errors.add(new FesaDocumentError(ErrorLevel.ERROR, violation));
                }
            }
        }
        catch (IOException e)
        {
            throw new FesaException("Could not read the rule files of " + fesaDocument.getName() + ": " + e.getMessage(),
                e);
        }

        for (ValidationRule rule : rules)
        {
            try
            {
                errors.addAll(rule.execute(projectPath, entity));
            }
            catch (RuntimeException e)
            {
                // Some rules throw instead of returning a partial list; the failure is reported
                // as an error of the document and the other rules still run.
                errors.add(new FesaDocumentError(ErrorLevel.ERROR,
                    rule.getClass().getSimpleName() + " failed: " + e.getMessage()));
            }
        }
        return errors;
    }

    /**
     * Parses the document with schema validation and XInclude processing.
     *
     * @return the problems reported by the parser
     */
    private List<FesaDocumentError> parse(FesaDocument fesaDocument, DOMParser parser) throws FesaException
    {
        FesaHandler handler = new FesaHandler(fesaDocument, parser);
        try
        {
            parser.setFeature(VALIDATION_FEATURE, true);
            parser.setFeature(SCHEMA_FEATURE, true);
            parser.setFeature(XINCLUDE_FEATURE, true);
            parser.setFeature(DEFER_NODE_EXPANSION_FEATURE, false);
            parser.setProperty(GRAMMAR_POOL_PROPERTY, FesaGrammarPool.getInstance());
            parser.setErrorHandler(handler);
        }
        catch (SAXException e)
        {
            throw new FesaException("Could not configure the parser: " + e.getMessage(), e);
        }

        try
        {
            parser.parse(fesaDocument.toURI().toString());
        }
        catch (SAXException e)
        {
            // The parser stops at a fatal error, which the handler has already recorded.
            LOGGER.debug("Parsing of {} stopped: {}", fesaDocument.getName(), e.getMessage());
        }
        catch (IOException e)
        {
            throw new FesaException("Could not read " + fesaDocument.getName() + ": " + e.getMessage(), e);
        }
        return new ArrayList<>(handler.getErrors());
    }

    /**
     * @return true when one of the errors is of level ERROR or FATAL
     */
    public static boolean containsError(List<FesaDocumentError> errors)
    {
        for (FesaDocumentError error : errors)
        {
            if (error.getLevel() != ErrorLevel.WARNING)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs each error with its level and position.
     */
    public static void printErrors(List<FesaDocumentError> errors)
    {
        for (FesaDocumentError error : errors)
        {
            String position = error.getXpath() != null ? error.getXpath() : error.getLine() + ":" + error.getColumn();
            if (error.getLevel() == ErrorLevel.WARNING)
            {
                LOGGER.warn("{} at {}: {}", error.getLevel(), position, error.getMessage());
            }
            else
            {
                LOGGER.error("{} at {}: {}", error.getLevel(), position, error.getMessage());
            }
        }
    }
}
