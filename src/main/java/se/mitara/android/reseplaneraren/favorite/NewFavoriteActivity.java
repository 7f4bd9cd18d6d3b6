/*
 * Only sets its content to the new_favorite_activity layout and has no logic of its own.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class NewFavoriteActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_favorite_activity);
  }
}
