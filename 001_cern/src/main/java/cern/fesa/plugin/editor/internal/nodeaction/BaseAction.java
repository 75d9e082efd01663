package cern.fesa.plugin.editor.internal.nodeaction;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.w3c.dom.Element;

/**
 * Base of the FESA node actions of the outline's context menu. Subclasses run between
 * manager.beginNodeAction and manager.endNodeAction, so that each run is one undo step.
 */
@SuppressWarnings("restriction")
public abstract class BaseAction extends NodeAction {

    /**
     * The node action manager of the outline that offers the action.
     */
    protected AbstractNodeActionManager manager;

    /**
     * Constructs a node action.
     * 
     * @param manager
     *            the node action manager
     * @param text
     *            the menu text
     */
    public BaseAction(AbstractNodeActionManager manager, String text) {
        this.manager = manager;
        setText(text);
    }

    /**
     * @return the content model query of the manager's document
     */
    protected ModelQuery getModelQuery() {
        return ModelQueryUtil.getModelQuery(manager.getModel());
    }

    /**
     * Validity checking is only enforced in the strict edit mode, as in FesaXmlNodeActionManager.
     * 
     * @param modelQuery
     *            the model query
     * @return the validity checking to pass to the model query
     */
    protected int getValidityChecking(ModelQuery modelQuery) {
        return modelQuery.getEditMode() == ModelQuery.EDIT_MODE_CONSTRAINED_STRICT ? ModelQuery.VALIDITY_STRICT
                : ModelQuery.VALIDITY_NONE;
    }

    /**
     * The content model declaration of the child named childName that the parent may hold, found
     * among its available content (open content included).
     * 
     * @param modelQuery
     *            the model query
     * @param parent
     *            the parent element
     * @param childName
     *            the tag of the child
     * @return the declaration, or null if the parent or that child has none
     */
    protected CMElementDeclaration getElementDeclaration(ModelQuery modelQuery, Element parent, String childName) {
        CMElementDeclaration parentDeclaration = modelQuery.getCMElementDeclaration(parent);
        if (parentDeclaration != null) {
            for (Object content : modelQuery.getAvailableContent(parent, parentDeclaration, ModelQuery.INCLUDE_CHILD_NODES)) {
                if (content instanceof CMElementDeclaration
                        && ((CMElementDeclaration) content).getElementName().equals(childName)) {
                    return (CMElementDeclaration) content;
                }
            }
        }
        return null;
    }
}
