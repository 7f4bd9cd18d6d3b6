package se.cytatia.bim.adapter;

/**
 * Callback for a button inside a list row.
 */
public interface OnClickBimListener {

  /**
   * Click listener
   * 
   * @param position <code>int</code> position of row that has been pushed
   */
  void onClick(int position);
}
