package cern.fesa.plugin.editor;

/**
 * Editor of deploy units (.deploy).
 */
public class DeployUnitEditor extends FesaEditor {
}
