/*
 * items and selection are parallel arrays of equal length. setItems resets both, setSelection and
 * the dialog's checkbox callbacks write selection, and setTextOnSpinner and getSelectedIndicies
 * read it. performClick replaces the usual dropdown with an AlertDialog backed by that same
 * selection array. Each tick in the dialog therefore takes effect at once, while the listener is
 * told only when the dialog goes away.
 */
package vallatra.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner whose tap opens a multi-choice dialog. The spinner shows the chosen items as one
 * comma-separated text; the listener is called when the dialog closes.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface PoiCategoryListener {
        void callback();
    }

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private PoiCategoryListener listener;

    public MultiSelectionSpinner(Context context) {
        super(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTheListener(PoiCategoryListener listener) {
        this.listener = listener;
    }

    public void setItems(String[] items) {
        this.items = items;
        // Starts a fresh all-false selection, so earlier choices are lost and any defaults must be
        // set with setSelection afterwards.
        this.selection = new boolean[items.length];
    }

    /** Selects exactly the given items. */
    public void setSelection(String[] selected) {
        List<String> chosen = Arrays.asList(selected);
        for (int i = 0; i < items.length; i++) {
            // Names that are not in items are ignored, and every item that is not named is
            // deselected.
            selection[i] = chosen.contains(items[i]);
        }
    }

    /** Shows the chosen items on the spinner. */
    public void setTextOnSpinner() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(items[i]);
            }
        }
        // A one-entry adapter puts the joined text on the spinner, e.g. choosing A and C out of A,
        // B, C shows "A, C"; with nothing chosen, the entry holds no text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{text.toString()});
        setAdapter(adapter);
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> indices = new ArrayList<Integer>();
        // Indices come out in ascending order.
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selection.length) {
            selection[which] = isChecked;
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog gets selection itself as its initial checked states, and onClick writes each
        // change back into it immediately.
        builder.setMultiChoiceItems(items, selection, this);
        // OK only closes the dialog: the choices are already stored, and no cancel button undoes
        // them.
        builder.setPositiveButton("OK", null);
        // Runs on any close, whether by OK, back or an outside tap; nothing here refreshes the
        // spinner text, so that is left to the callback.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.callback();
                }
            }
        });
        builder.show();
        // Returning true without calling super keeps the normal spinner dropdown from opening.
        return true;
    }
}
