package cern.fesa.plugin.editor;

/**
 * Editor of instances (.instance).
 */
public class InstantiationClassEditor extends FesaEditor {
}
