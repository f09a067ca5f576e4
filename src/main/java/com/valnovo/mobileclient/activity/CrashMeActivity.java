/*
 * Activity with no layout that throws a NullPointerException every time it resumes.
 */
package com.valnovo.mobileclient.activity;

import android.os.Bundle;
import android.os.PersistableBundle;

public class CrashMeActivity extends androidx.appcompat.app.AppCompatActivity {
  @Override
  public void onCreate(final Bundle savedInstanceState, final PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Deliberately crashes with a NullPointerException.
    final Integer missing = null;
    final Integer crash = missing + 5;
  }
}
