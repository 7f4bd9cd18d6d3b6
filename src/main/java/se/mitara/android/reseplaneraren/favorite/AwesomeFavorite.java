/*
 * A saved journey between two Points, together with travel settings (a traffic sum, checked and
 * total counts, priority, change time, change stop and walking speed) and a subtitle. It is
 * Serializable, which lets FavoritesActivity put it into a result Intent, and FavoriteStore keeps
 * lists of it as JSON. equals treats two favorites with equal endpoints and the same effective
 * traffic sum as one, and FavoriteStore's contains and remove calls rely on that. Title and
 * default subtitle text come from the app's string resources.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class AwesomeFavorite implements Serializable {
  int trafficSum = 0, checked = 0, total = 0, priority = 0, changeTime = 0,
      changeStop = 0, walkingSpeed = 0;
  String subtitle = "";
  Point fromPoint, toPoint;


  /**
   * Leaves priority, change time, change stop and walking speed at 0; FavoriteStore uses this form
   * for migrated and hand-parsed entries.
   */
  public AwesomeFavorite(Point fromPoint, Point toPoint, int trafficSum,
                         int checked, int total, String subtitle) {
    super();
    this.fromPoint = fromPoint;
    this.toPoint = toPoint;
    this.trafficSum = trafficSum;
    this.checked = checked;
    this.total = total;
    this.subtitle = subtitle;
  }

  public AwesomeFavorite(Point fromPoint, Point toPoint, int trafficSum,
                         int checked, int total, String subtitle, int priority,
                         int changeTime, int changeStop, int walkingSpeed) {
    this(fromPoint, toPoint, trafficSum, checked, total, subtitle);
    this.priority = priority;
    this.changeTime = changeTime;
    this.changeStop = changeStop;
    this.walkingSpeed = walkingSpeed;
  }

  @Override
  public boolean equals(Object other) {
    // Compares through getTrafficSum, so a stored sum equal to the data version matches a sum of
    // 0. The endpoints are compared with Point.equals, so a null fromPoint throws here. When there
    // is no match, Object.equals decides, which means identity.
    if (other instanceof AwesomeFavorite) {
      AwesomeFavorite otherFav = (AwesomeFavorite) other;
      if (this.getTrafficSum() == otherFav.getTrafficSum()
          && this.fromPoint.equals(otherFav.fromPoint) && this.toPoint
          .equals(otherFav.toPoint)) {
        return true;
      }
    }
    return super.equals(other);
  }

  public int getChangeStop() {
    return changeStop;
  }

  public int getChangeTime() {
    return changeTime;
  }

  public int getChecked() {
    return checked;
  }

  public Point getFromPoint() {
    return fromPoint;
  }

  public int getPriority() {
    return priority;
  }

  public String getSubtitle() {
    // A null or empty subtitle is shown as the default subtitle resource.
    if (subtitle == null || subtitle.length() == 0) {
      return ReseplanerarenApplication.getAppContext().getString(R.string.favorite_default_subtitle);
    }
    return subtitle;
  }

  public String getTitle() {
    Context context = ReseplanerarenApplication.getAppContext();
    // Produces two lines such as "From: A" and "To: B" with localized labels; both points must be
    // set.
    return context.getString(R.string.from)
        + ": "
        + fromPoint.name
        + "\n"
        + context.getString(R.string.to)
        + ": "
        + toPoint.name;
  }

  public Point getToPoint() {
    return toPoint;
  }

  public int getTotal() {
    return total;
  }

  public int getTrafficSum() {
    // A stored sum equal to AppConfig.getAllTrafficModesSum() is reported as 0. For example,
    // with an all-modes sum of 5 a stored 5 reads as 0, while a stored 7 is returned unchanged.
    return (trafficSum == AppConfig.getAllTrafficModesSum()) ? 0 : trafficSum;
  }

  public int getWalkingSpeed() {
    return walkingSpeed;
  }

  public void setChangeStop(int changeStop) {
    this.changeStop = changeStop;
  }

  public void setChangeTime(int changeTime) {
    this.changeTime = changeTime;
  }

  public void setChecked(int checked) {
    this.checked = checked;
  }

  public void setFromPoint(Point fromPoint) {
    this.fromPoint = fromPoint;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setToPoint(Point toPoint) {
    this.toPoint = toPoint;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void setTrafficSum(int trafficSum) {
    this.trafficSum = trafficSum;
  }

  public void setWalkingSpeed(int walkingSpeed) {
    this.walkingSpeed = walkingSpeed;
  }

  /**
   * Exchanges the endpoints in place, changing this instance; all settings stay as they are.
   */
  public void swap() {
    Point tmp = fromPoint;
    fromPoint = toPoint;
    toPoint = tmp;
  }

  @Override
  public String toString() {
    return fromPoint.name + " - " + toPoint.name;
  }
}
