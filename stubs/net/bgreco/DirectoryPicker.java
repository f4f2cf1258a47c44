/*
 * Stand-in for the net.bgreco DirectoryPicker library, which no package registry serves: a folder
 * picker. It starts in the "startDir" extra, lists the shown folder's subfolders (a tap opens
 * one), and its button returns RESULT_OK with the shown folder as "chosenDir".
 */
package net.bgreco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends Activity {
	public static final String START_DIR = "startDir";
	public static final String CHOSEN_DIRECTORY = "chosenDir";

	private File dir;
	private Button chooseButton;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String startDir = getIntent().getStringExtra(START_DIR);
		dir = new File(startDir == null ? "/" : startDir);

		chooseButton = new Button(this);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(CHOSEN_DIRECTORY, dir.getAbsolutePath()));
				finish();
			}
		});
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDir(new File(dir, adapter.getItem(position)));
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(chooseButton);
		layout.addView(list);
		setContentView(layout);
		showDir(dir);
	}

	private void showDir(File newDir) {
		dir = newDir;
		chooseButton.setText("Choose " + dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		adapter.clear();
		adapter.addAll(names);
	}
}
