package cern.fesa.plugin.editor;

/**
 * Editor of deploy-unit subsets (.deploysubset).
 */
public class SubsetDeployUnitEditor extends FesaEditor {
}
