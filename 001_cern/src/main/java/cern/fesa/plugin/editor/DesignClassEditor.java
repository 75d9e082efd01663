package cern.fesa.plugin.editor;

/**
 * Editor of class designs (.design).
 */
public class DesignClassEditor extends FesaEditor {
}
