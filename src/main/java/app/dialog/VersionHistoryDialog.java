/*
 * Shows the app's version history as a list in a full-screen dialog. Each entry of the
 * version_histories string array has a version on its first line and notes below. onCreateView
 * parses the array in reverse order into VersionEntry objects and hands them to
 * VersionHistoryAdapter.
 */
package app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseDialogFragment;

import com.google.android.material.appbar.MaterialToolbar;

import app.ftp.model.VersionEntry;

import java.util.ArrayList;
import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

import app.adapters.VersionHistoryAdapter;

import decoration.ItemSpacingDecoration;

public class VersionHistoryDialog extends BaseDialogFragment {

	private List<VersionEntry> versions = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
		logger.debug("onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		final View view = inflater.inflate(R.layout.fragment_dialog_version_history, container, false);

		final MaterialToolbar toolbar = view.findViewById(R.id.fragment_dialog_save_profile_toolbar);
		toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

		String[] versionHistories = getResources().getStringArray(R.array.version_histories);
		// Cleared first so that recreating the view does not append the entries a second time.
		versions.clear();
		// The array is read from its last item to its first, so the last entry in the array is
		// listed at the top.
		for (int i = versionHistories.length - 1; i >= 0; i--) {
			String line = versionHistories[i];
			try {
				String[] lines = line.split("[\\n]+");
				String version = lines[0].trim();
				// An entry whose first line is blank, including one that begins with a newline, is
				// skipped.
				if (TextUtils.isEmpty(version)) {
					continue;
				}
				// The notes are everything after the first line. Each newline followed by
				// whitespace is collapsed to a single newline, which removes indentation and blank
				// lines.
				String content = line.substring(lines[0].length()).trim().replaceAll("\\n[\\s]+", "\\\n");
				logger.debug("Line version: " + version + ", content: " + content);
				versions.add(new VersionEntry(version, content));
			} catch (Exception e) {
				logger.debug("Error when parsing version: " + e);
			}
		}

		final RecyclerView recyclerView = view.findViewById(R.id.recycler_view_version_history);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.addItemDecoration(new ItemSpacingDecoration(activity));
		recyclerView.setAdapter(new VersionHistoryAdapter(activity, versions));

		return view;
	}

	private void onBackClicked(View v) {
		dismissAllowingStateLoss();
	}
}
