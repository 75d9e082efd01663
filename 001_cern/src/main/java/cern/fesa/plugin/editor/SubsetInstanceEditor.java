package cern.fesa.plugin.editor;

/**
 * Editor of instance subsets (.instancesubset).
 */
public class SubsetInstanceEditor extends FesaEditor {
}
