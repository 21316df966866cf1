/*
 * Builds its home list from the package's own manifest: every declared activity except this one
 * appears under its label and opens when tapped.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens declared in the manifest by their titles and opens the
 * one tapped. It is the parent that R.array.activity_000_classes names for every audio screen.
 */
public class MainActivity extends AppCompatActivity {
  /**
   * Holds class names in the same order as the titles given to the adapter, so a list position
   * selects its screen.
   */
  private final List<String> screens = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<CharSequence> titles = new ArrayList<>();
    try {
      ActivityInfo[] activities = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
      // activities lists every activity the manifest declares, this one included.
      for (ActivityInfo info : activities) {
        if (!info.name.equals(getClass().getName())) {
          screens.add(info.name);
          titles.add(info.loadLabel(getPackageManager()));
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup of the app's own package is rethrown unchecked and ends onCreate.
      throw new IllegalStateException(e);
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the chosen screen by class name within this package.
        startActivity(new Intent().setClassName(MainActivity.this, screens.get(position)));
      }
    });
    setContentView(list);
  }
}
