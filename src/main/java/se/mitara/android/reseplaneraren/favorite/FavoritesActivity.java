/*
 * Shows the stored favorites in a drag-and-sort list and returns the chosen one to the caller as
 * the "favorite" extra with RESULT_OK. The list is reloaded from FavoriteStore with a new adapter
 * on resume, after a drop and when edit mode ends. The menu's edit item starts a support
 * ActionMode; while it is active, row clicks are off and the adapter is in edit mode. The
 * adapter's return callback sends a favorite back with its endpoints swapped.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.R;

public class FavoritesActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, DragSortListView.DropListener,
    DragSortListView.RemoveListener,
    FavoriteListAdapter.ReturnListener {

  private ActionMode actionMode;
  private FavoriteListAdapter adapter;
  private DragSortListView list;
  private DragSortController dragController;
  private EmptyView emptyView;

  /**
   * actionMode is non-null exactly while this edit mode is active, and refreshFavorites reads it
   * to set the adapter's edit flag.
   */
  private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        // Opens NewFavoriteActivity; the new entry appears when onResume reloads the list.
        case R.id.menu_search:
          Intent i = new Intent(FavoritesActivity.this, NewFavoriteActivity.class);
          startActivity(i);
          return true;
        case R.id.menu_done:
          mode.finish();
          return true;
        default:
          return false;
      }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.setTitle(R.string.edit_favorites);
      // Adds four leading spaces to the title that was just set from the resource.
      mode.setTitle("    " + mode.getTitle());
      // Forces every visible row to be redrawn.
      list.invalidateViews();
      getMenuInflater().inflate(R.menu.favorite_context_menu, menu);

      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      list.setOnItemClickListener(FavoritesActivity.this);
      actionMode = null;
      refreshFavorites();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false tells the framework the menu was not changed.
      return false;
    }
  };

  @Override
  public void remove(int from) {
  }

  @Override
  public void onReturn(AwesomeFavorite favorite) {
    finishWithFavorite(favorite, true);
    finish();
  }

  /**
   * swap changes the passed favorite object itself before it is put into the Intent.
   */
  protected void finishWithFavorite(AwesomeFavorite favorite, boolean swap) {
    Intent data = new Intent();
    if (swap) {
      favorite.swap();
    }
    data.putExtra("favorite", favorite); //$NON-NLS-1$
    data.putExtra("transport_mode_description", favorite.subtitle);
    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  public void drop(int from, int to) {
    FavoriteStore.moveFavorite(from, to);
    refreshFavorites();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.favorites_list);

    emptyView = (EmptyView) findViewById(android.R.id.empty);
    emptyView.setText(R.string.no_saved_favorites);
    list = (DragSortListView) findViewById(android.R.id.list);
    list.setOnItemClickListener(this);
    list.setEmptyView(emptyView);

    dragController = createDragController(list);

    SimpleFloatViewManager floatViewManager =
        new SimpleFloatViewManager(list);
    floatViewManager.setBackgroundColor(Color.parseColor("#4bb0de")); //$NON-NLS-1$
    list.setFloatViewManager(floatViewManager);
    list.setOnTouchListener(dragController);
    list.setDragEnabled(true);
    list.setDropListener(this);
    list.setRemoveListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.favorites_menu, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Returns the tapped favorite unchanged.
    finishWithFavorite(adapter.getItem(position), false);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the edit item is handled here; every item is still passed to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_edit:
        startEditMode();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshFavorites();
  }

  /**
   * Builds a DragSortController for the list with the drag_handle view id; onCreate installs it as
   * the list's touch listener.
   */
  public DragSortController createDragController(
      DragSortListView listView) {
    DragSortController dragController =
        new DragSortController(listView);
    dragController.setDragHandleId(R.id.drag_handle);
    dragController.setRemoveEnabled(false);
    dragController.setSortEnabled(true);
    dragController.setDragInitMode(0);
    return dragController;
  }

  /**
   * Builds a new adapter every time and takes the edit flag from whether actionMode is set. It
   * then invalidates the options menu.
   */
  private void refreshFavorites() {
    ArrayList<AwesomeFavorite> temp = FavoriteStore.loadFavorites();
    adapter = new FavoriteListAdapter(this, temp, this);
    adapter.setEditMode(actionMode != null);
    list.setAdapter(adapter);
    supportInvalidateOptionsMenu();
  }

  private void startEditMode() {
    // Row clicks are turned off first, so a tap while editing does not return a favorite;
    // onDestroyActionMode turns them back on.
    list.setOnItemClickListener(null);
    actionMode = startSupportActionMode(actionModeCallback);
    // adapter is set by refreshFavorites in onResume.
    adapter.setEditMode(true);
  }
}
