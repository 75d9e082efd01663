package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Ensures that prio rules are respected in case of prio-order and prio attributes used inside the deploy unit
 */
public class PrioRule implements ValidationRule
{
    private static final ILogger LOGGER = LoggingManager.getLogger(PrioRule.class.getName());

    /**
     * Generic comparator used for sorting elements using their prio
     */
    public class PrioElementComparator implements Comparator<Element>
    {
        /**
         * Compares its two elements for order. Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         *
         * @param element1 the first object to be compared.
         * @param element2 the second object to be compared.
         * @return a negative integer, zero, or a positive integer as the first
         * argument is less than, equal to, or greater than the second.
         */
        @Override
        public int compare(Element element1, Element element2)
        {
            Integer prio1 = getPrio(element1);
            Integer prio2 = getPrio(element2);
            // A missing prio sorts as 10. A non-numeric prio throws NumberFormatException, which
            // ends the whole rule through the catch in execute.
            return prio1.compareTo(prio2);
        }

        /**
         * Returns the prio attribute value of an element. If not found, default to 10
         *
         * @param elem Element that contains the prio information
         * @return prio
         */
        private Integer getPrio(Element elem)
        {
            String prio = elem.getAttribute("prio");
            if (prio.isEmpty())
                prio = "10";
            return Integer.parseInt(prio);
        }
    }


    /**
     * Executes the validation rule
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return The list of {@link FesaDocumentError}
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            if (entity instanceof DeployUnit)
            {
                PrioElementComparator prioComparator = new PrioElementComparator();
                DeployUnit deploy = (DeployUnit) entity;
                List<Element> concurrencyLayers = deploy.getConcurrencyLayerElements();
                // Layers are visited in ascending prio, so the checks below compare each layer
                // with the lower-prio layer checked before it.
                Collections.sort(concurrencyLayers, prioComparator);

                // MAX_VALUE means the first checked layer can never fail the prio-order
                // comparison.
                int previousPrioOrder = Integer.MAX_VALUE;
                int previousPrio = 0;
                for (Element cl : concurrencyLayers)
                {
                    String clName = cl.getAttribute("name");
                    int prioOrder = getConcurrencyLayerPrioOrder(deploy, cl);
                    // 0 means no scheduling unit in the layer defines a prio-order, -1 means they
                    // disagree, and a positive value is their shared prio-order.
                    if (prioOrder < 0)     // SUs with different defined prio-orders inside the same CL
                    {
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                "Concurrency layer '" + clName + "' contains scheduling units with different prio-order", -1, -1, XmlUtils.xPathFromNode(cl)));
                    }
                    else if (prioOrder > 0)
                    // Prio or not is not important unless we have defined and non-zero the prio-order
                    {
                        if (!cl.hasAttribute("prio"))
                        {
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                    "Concurrency layer '" + clName + "' needs a prio attribute because it contains schedulings units with prio-order defined", -1, -1, XmlUtils.xPathFromNode(cl)));
                        }
                        else
                        {
                            int prio = Integer.parseInt(cl.getAttribute("prio"));

                            // With prio ascending, prio-order must not increase. For example, prio
                            // 10 with prio-order 5 followed by prio 20 with prio-order 3 passes,
                            // but prio-order 3 followed by 5 is flagged. Two layers may share a
                            // prio only if they share a prio-order.
                            if (previousPrioOrder < prioOrder || (previousPrio == prio && previousPrioOrder != prioOrder))
                            // Either CL has been set out of order or it shares its prio with a previous CL of different prio-order
                            {
                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                        "Concurrency layer '" + clName + "' does not respect the prio ordering defined at class level", -1, -1, XmlUtils.xPathFromNode(cl)));
                            }

                            // Only layers that have a prio and a positive prio-order update these
                            // values, so the other layers are skipped in the comparison.
                            previousPrioOrder = prioOrder;
                            previousPrio = prio;
                        }
                    }
                }

                // Each class is checked on its own, and the previous values are reset for every
                // class.
                Map<String, List<Element>> cnByClass = getClientNotifications(deploy);
                for (List<Element> clientNotifications : cnByClass.values())
                {
                    Collections.sort(clientNotifications, prioComparator);
                    previousPrioOrder = Integer.MAX_VALUE;
                    previousPrio = 0;
                    for (Element cn : clientNotifications)
                    {
                        String cnName = cn.getAttribute("name");
                        int prioOrder = getClientNotificationPrioOrder(deploy, cnName);
                        // Here prio is required: a missing attribute makes parseInt fail on an
                        // empty string, which ends the rule.
                        int prio = Integer.parseInt(cn.getAttribute("prio"));

                        // Client notifications of a class must not share a prio and must follow the prio-order ordering.
                        if (previousPrioOrder < prioOrder || previousPrio == prio)
                        {
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                    "Client notification '" + cnName + "' does not respect the prio ordering. '", -1, -1, XmlUtils.xPathFromNode(cn)));
                        }

                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }
                }
            }
            else if (entity instanceof InstantiationClass)
            // Checking for prio of client notifications inside an instantiation file. Note: some might be missing prio attribute!
            {
                InstantiationClass instance = (InstantiationClass) entity;
                List<String> classNames = instance.getClassNames();

                for (String className : classNames)
                {
                    // Thread elements are checked in document order, not sorted, so prio must not
                    // increase from one element to the next. For example, 50, 40, 45 flags the 45.
                    // MAX_VALUE lets the first element pass.
                    int previousPrio = Integer.MAX_VALUE;

                    for (Element thread : instance.getClientNotificationThreadsElements(className))
                    {
                        if (thread.hasAttribute("prio"))       // prio attribute might be absent
                        {
                            int prio = Integer.parseInt(thread.getAttribute("prio"));

                            if (prio > previousPrio)
                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                        "Client notification '" + thread.getTagName() + "' does not respect the prio ordering", -1, -1, XmlUtils.xPathFromNode(thread)));

                            // Elements without prio leave previousPrio unchanged, so the next
                            // element is compared with the last one that had a prio.
                            previousPrio = prio;
                        }
                        else
                        {
                            LOGGER.info("Priority check could not be performed, priority attribute missing in thread configuration in {}",
                                    instance.getName());
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Any exception ends the rule, and the errors gathered up to that point are still
            // returned.
            LOGGER.error("Could not execute prio rule: {}", e.getMessage());
        }

        return errors;
    }

    /**
     * Fixes the error detected within the document if necessary
     *
     * @param projectPath Path of the folder containing the project, e.g /path/to/FESA-Core
     * @param entity      Entity element on which the rule is applied to
     * @return true if fixed, false otherwise
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }

    /**
     * Returns the prio-order defined in de class block of the concurrency-layer element
     * Note: if !=0, all SUs must have the same prio-order.
     *
     * @param deploy           Deploy unit element containing the concurrency-layer element
     * @param concurrencyLayer Concurrency layer for which to look for prio-order
     * @return prio-order. Returns 0 if not found, -1 if the SUs have different prio-orders.
     */
    private int getConcurrencyLayerPrioOrder(DeployUnit deploy, Element concurrencyLayer) throws FesaException
    {
        // A scheduling unit gets its prio-order from the included scheduling unit with the same
        // name; unmatched units contribute nothing. The set collapses equal values, so only
        // distinct prio-orders are counted.
        List<Element> includedSU = deploy.getIncludedSchedulingUnitElements();
        Set<Integer> prioOrder = new HashSet<>(1);

        // Retrieving the prio-orders defined in the concurrency layer
        List<Element> schedulingUnits = deploy.getElements(concurrencyLayer, "scheduling-unit");
        for (Element su : schedulingUnits)
        {
            String suName = su.getAttribute("scheduling-unit-name-ref");
            for (Element isu : includedSU)
            {
                if (isu.getAttribute("name").equals(suName))
                {
                    String prioOrderStr = isu.getAttribute("prio-order");
                    if (!prioOrderStr.isEmpty())
                        prioOrder.add(Integer.parseInt(prioOrderStr));
                }
            }
        }

        if(prioOrder.isEmpty())
            return 0;   // This is only possible if all SUs have prio-order undefined
        else if(prioOrder.size() == 1)
            return prioOrder.iterator().next(); // All SU inside this CL have the same prio-order
        else
            return -1;
    }

    /**
     * Return the client notifications per class of a deploy unit.
     *
     * @param deploy Deploy unit file
     * @return Map of client notifications per class from a deploy unit
     * @throws FesaException FESA Exception
     */
    private Map<String, List<Element>> getClientNotifications(DeployUnit deploy) throws FesaException
    {
        Map<String, List<Element>> cnByClass = new HashMap<>();
        List<Element> clientNotifications = deploy.getClientNotificationElements();
        for (Element cn : clientNotifications)
        {
            String cnName = cn.getAttribute("name");
            // Names are split at the first ':', so "Cls:notif" groups under "Cls". A name without
            // ':' makes substring throw and ends the rule.
            String className = cnName.substring(0, cnName.indexOf(':'));
            if (cnByClass.containsKey(className))
            {
                cnByClass.get(className).add(cn);
            }
            else
            {
                List<Element> classCns = new ArrayList<>();
                classCns.add(cn);
                cnByClass.put(className, classCns);
            }
        }
        return cnByClass;
    }

    /**
     * Returns the prio-order of a deploy unit client notification.
     *
     * @param deploy               Deploy unit file
     * @param clientNotificationName Client notification name processed by the deploy unit
     * @return Client notification prio-order attribute. Return 0 if not defined
     * @throws FesaException FESA Exception
     */
    private int getClientNotificationPrioOrder(DeployUnit deploy, String clientNotificationName) throws FesaException
    {
        List<Element> includedCN = deploy.getIncludedClientNotificationElements();
        for (Element icn : includedCN)
        {
            if (icn.getAttribute("name").equals(clientNotificationName))
            {
                String prioOrder = icn.getAttribute("prio-order");
                return prioOrder.isEmpty() ? 0 : Integer.parseInt(prioOrder);
            }
        }

        return 0;
    }

}
