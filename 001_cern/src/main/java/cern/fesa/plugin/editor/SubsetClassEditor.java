package cern.fesa.plugin.editor;

/**
 * Editor of class subsets (.subset).
 */
public class SubsetClassEditor extends FesaEditor {
}
