// Stand-in for the FolderPicker library, which no registry here serves: lists the folders under
// the extra "location"; a tap opens one, ".." goes up, and the button returns the open folder's
// path in the extra "data".
package lib.folderpicker;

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

public class FolderPicker extends Activity {
    private File folder;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String location = getIntent().getStringExtra("location");
        folder = new File(location != null ? location : "/");

        Button choose = new Button(this);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("data", folder.getAbsolutePath()));
                finish();
            }
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                open(name.equals("..") ? folder.getParentFile() : new File(folder, name));
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(choose);
        layout.addView(list);
        setContentView(layout);
        open(folder);
    }

    private void open(File newFolder) {
        if (newFolder == null)
            return;
        folder = newFolder;
        setTitle(folder.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    names.add(child.getName());
        Collections.sort(names);
        if (folder.getParentFile() != null)
            names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}
