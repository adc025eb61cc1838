/*
 * A full-screen dialog fragment that browses the file system, starting at external storage, and
 * hands the chosen files or folders to an OnFilesPickedListener. create fills the configuration
 * fields. onCreateView builds the views and calls openDirectory, which refills entries.
 * EntryAdapter draws rows from entries and selected, and its click listeners go through
 * onEntryClicked, onEntryLongClicked and toggleSelection. currentDir, parentDir, entries and
 * selected are the state these methods share, and openDirectory writes to binding, so it can run
 * only after onCreateView has set it. The Select button ends in deliverSelection, which passes a
 * copy of selected and dismisses the dialog.
 */
package ui;

import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

import picker.PickerType;
import picker.SelectionMode;

import ui.binding.ListItemBinding;
import ui.binding.MainBinding;

/**
 * Browser of the device's folders that returns the picked entries. A row opens its folder when
 * tapped; its check mark (or a long press) selects it. The first row leads to the parent folder.
 * Selections are kept while browsing. Pressing Select with nothing selected in a folder picker
 * picks the folder being shown.
 */
public class FilePickerDialog extends DialogFragment {

    /**
     * Called once per Select press with a new list. The list holds the selection in the order it
     * was made, or just the shown folder when nothing was selected in a folder picker.
     */
    public interface OnFilesPickedListener {
        void onFilesPicked(List<File> files);
    }

    private String title;
    private SelectionMode selectionMode;
    private PickerType pickerType;
    private OnFilesPickedListener listener;
    private boolean showHidden;
    /**
     * Zero means no theme colour. The value is read only in onCreateView, so a change made after
     * the view exists shows only on the next view.
     */
    private int themeColorRes;

    /**
     * Null until the first listing. When a new view is made, browsing resumes here instead of at
     * external storage.
     */
    private File currentDir;
    /**
     * Null at the file system root. Then no ".." row is added, and position 0 is an ordinary
     * entry.
     */
    private File parentDir;
    private final List<File> entries = new ArrayList<>();
    /**
     * openDirectory never clears this list, so picks from other folders survive navigation. remove
     * and contains compare Files by path through File.equals.
     */
    private final List<File> selected = new ArrayList<>();
    private MainBinding binding;
    private final EntryAdapter adapter = new EntryAdapter();

    /**
     * @param showHidden whether hidden entries (names starting with a dot) are listed.
     */
    public static FilePickerDialog create(String title, SelectionMode selectionMode, PickerType pickerType, OnFilesPickedListener listener, boolean showHidden) {
        FilePickerDialog dialog = new FilePickerDialog();
        dialog.title = title;
        dialog.selectionMode = selectionMode;
        dialog.pickerType = pickerType;
        dialog.listener = listener;
        dialog.showHidden = showHidden;
        return dialog;
    }

    /**
     * Colour resource for the title bar and the Select button.
     */
    public void setThemeColor(int colorRes) {
        themeColorRes = colorRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built. The toolbar shows the title instead of
        // the window title bar.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MainBinding.inflate(inflater, container, false);
        binding.toolbar.setTitle(title);
        if (themeColorRes != 0) {
            int color = ContextCompat.getColor(inflater.getContext(), themeColorRes);
            binding.toolbar.setBackgroundColor(color);
            binding.positiveButton.setTextColor(color);
        }
        binding.list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        binding.list.setAdapter(adapter);
        binding.positiveButton.setText(R.string.picker_select);
        binding.positiveButton.setOnClickListener(v -> deliverSelection());
        binding.negativeButton.setOnClickListener(v -> dismiss());
        // binding is set before this call because openDirectory writes the subtitle and scrolls
        // the list.
        openDirectory(currentDir != null ? currentDir : Environment.getExternalStorageDirectory());
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A folder list needs the whole screen rather than a content-sized dialog.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Lists a folder: folders first, then files (files only in a file picker), each group by name
     * ignoring case. An unreadable folder lists nothing but its parent.
     */
    private void openDirectory(File dir) {
        currentDir = dir;
        parentDir = dir.getParentFile();
        entries.clear();
        // listFiles returns null for a folder that cannot be read, so entries stays empty apart
        // from the parent row.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!showHidden && child.getName().startsWith(".")) {
                    continue;
                }
                if (pickerType == PickerType.DIR && !child.isDirectory()) {
                    continue;
                }
                entries.add(child);
            }
        }
        // Sorting happens before the parent is inserted, so the ".." row is not moved among the
        // folders.
        Collections.sort(entries, FilePickerDialog::compareEntries);
        if (parentDir != null) {
            // Index 0 is what onBindViewHolder uses to recognise the parent row.
            entries.add(0, parentDir);
        }
        binding.toolbar.setSubtitle(dir.getPath());
        adapter.notifyDataSetChanged();
        binding.list.scrollToPosition(0);
    }

    /**
     * Folders come before files. Within a group, names are compared ignoring case, so "a.txt"
     * sorts before "B.txt" although 'B' < 'a' in plain comparison.
     */
    private static int compareEntries(File f1, File f2) {
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        return f1.getName().compareToIgnoreCase(f2.getName());
    }

    /**
     * Any picker type other than DIR selects only regular files, so folders are never selectable
     * there.
     */
    private boolean isSelectable(File file) {
        return pickerType == PickerType.DIR ? file.isDirectory() : file.isFile();
    }

    /**
     * remove returns true when the file was already selected, which is the deselect case. In
     * SINGLE mode, picking b while a is selected leaves only b.
     */
    private void toggleSelection(File file) {
        if (!selected.remove(file)) {
            if (selectionMode == SelectionMode.SINGLE) {
                selected.clear();
            }
            selected.add(file);
        }
        // Every row is redrawn because, in SINGLE mode, the row that lost its check mark also
        // changes.
        adapter.notifyDataSetChanged();
    }

    private void deliverSelection() {
        List<File> files = new ArrayList<>(selected);
        if (files.isEmpty() && pickerType == PickerType.DIR) {
            files.add(currentDir);
        }
        // With no listener the selection is dropped, but the dialog still closes.
        if (listener != null) {
            listener.onFilesPicked(files);
        }
        dismiss();
    }

    /**
     * A tap on a folder always opens it, even in a folder picker, so folders are selected only
     * through the check mark or a long press.
     */
    private void onEntryClicked(File file) {
        if (file.isDirectory()) {
            openDirectory(file);
        } else if (isSelectable(file)) {
            toggleSelection(file);
        }
    }

    /**
     * Returning false leaves the long press unconsumed for the parent row and for entries that
     * cannot be selected.
     */
    private boolean onEntryLongClicked(File file, boolean parentRow) {
        if (parentRow || !isSelectable(file)) {
            return false;
        }
        toggleSelection(file);
        return true;
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryViewHolder> {

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryViewHolder(ListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        /**
         * A folder's size column shows its number of entries, a file's its size.
         */
        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            final File file = entries.get(position);
            // The parent row is recognised by its position, because its File is an ordinary
            // folder.
            final boolean parentRow = parentDir != null && position == 0;
            final ListItemBinding row = holder.binding;
            final boolean directory = file.isDirectory();
            row.nameText.setText(parentRow ? ".." : file.getName());
            row.pathText.setText(file.getPath());
            row.thumbnail.setImageResource(directory ? R.drawable.picker_ic_folder : R.drawable.picker_ic_file);
            row.actionIcon.setImageResource(R.drawable.picker_ic_chevron_right);
            // INVISIBLE keeps the icon's space, so names stay aligned between files and folders.
            row.actionIcon.setVisibility(directory ? View.VISIBLE : View.INVISIBLE);
            if (directory) {
                File[] children = file.listFiles();
                // The count includes hidden entries whatever showHidden is, and it is blank when
                // the folder cannot be read.
                row.sizeText.setText(children != null ? row.getRoot().getContext().getString(R.string.picker_item_count, children.length) : "");
            } else {
                row.sizeText.setText(Formatter.formatShortFileSize(row.getRoot().getContext(), file.length()));
            }
            // The parent row is never selectable, even in a folder picker.
            final boolean selectable = !parentRow && isSelectable(file);
            row.statusIcon.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
            row.statusIcon.setImageResource(selected.contains(file) ? R.drawable.picker_ic_check_box : R.drawable.picker_ic_check_box_outline);
            // Listeners are set again on every bind because recycled holders are reused for other
            // files.
            row.statusIcon.setOnClickListener(v -> toggleSelection(file));
            row.getRoot().setOnClickListener(v -> onEntryClicked(file));
            row.getRoot().setOnLongClickListener(v -> onEntryLongClicked(file, parentRow));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        final ListItemBinding binding;

        EntryViewHolder(ListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
