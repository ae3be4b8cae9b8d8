/*
 * Builds typed access to the dashboard layout. Either inflate method creates the view tree from
 * R.layout.activity_dashboard and passes its root to bind. Bind looks up each required child by id
 * in a fixed order and is the only caller of the private constructor, so every built instance
 * holds a non-null reference for each field. If any lookup fails, bind stops at the first miss and
 * throws rather than returning a partial binding. The instance keeps no state beyond these final
 * references, which callers read after inflating.
 */
package com.norvefen.rehla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvefen.rehla.R;
import com.norvefen.rehla.ui.OilLifeBar;
import com.norvefen.rehla.ui.RoadView;
import com.norvefen.rehla.ui.SpeedometerView;

/**
 * Holds one final reference per view id, each set once in the constructor and never reassigned, so
 * a field stays tied to the same view for the life of the binding.
 */
public final class ActivityDashboardBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot; bind casts it to
   * FrameLayout, so the layout's top element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each declared type must match the class of the view with that id, because bind assigns the
   * generic lookup result to a variable of this type and a mismatch throws ClassCastException at
   * that assignment.
   */
  @NonNull
  public final TextView alertText;

  @NonNull
  public final Button askCare;

  @NonNull
  public final Button askSpeed;

  @NonNull
  public final Button askTrack;

  @NonNull
  public final Button askTrip;

  @NonNull
  public final Button changedButton;

  @NonNull
  public final TextView engineText;

  @NonNull
  public final SpeedometerView gauge;

  @NonNull
  public final Button limit100;

  @NonNull
  public final Button limit120;

  @NonNull
  public final Button limit40;

  @NonNull
  public final Button limit60;

  @NonNull
  public final Button limit80;

  @NonNull
  public final LinearLayout limitAsk;

  @NonNull
  public final Button limitLater;

  @NonNull
  public final Button limitLockButton;

  @NonNull
  public final TextView limitText;

  @NonNull
  public final ImageButton lockButton;

  @NonNull
  public final LinearLayout mediaBar;

  @NonNull
  public final ImageButton mediaNext;

  @NonNull
  public final ImageButton mediaPlay;

  @NonNull
  public final ImageButton mediaPrev;

  @NonNull
  public final TextView mediaTitle;

  /**
   * The two OilLifeBar fields share a type and differ only by id, so exchanging their ids in the
   * layout would exchange them here with no error.
   */
  @NonNull
  public final OilLifeBar oilEngine;

  @NonNull
  public final OilLifeBar oilGear;

  @NonNull
  public final ImageButton papersButton;

  @NonNull
  public final ImageButton pipaButton;

  @NonNull
  public final TextView placeText;

  @NonNull
  public final LinearLayout questions;

  @NonNull
  public final RoadView road;

  @NonNull
  public final Button settingsButton;

  @NonNull
  public final TextView setupBanner;

  @NonNull
  public final TextView tripText;

  @NonNull
  public final TextView tripsButton;

  private ActivityDashboardBinding(@NonNull FrameLayout rootView, @NonNull TextView alertText,
      @NonNull Button askCare, @NonNull Button askSpeed, @NonNull Button askTrack,
      @NonNull Button askTrip, @NonNull Button changedButton, @NonNull TextView engineText,
      @NonNull SpeedometerView gauge, @NonNull Button limit100, @NonNull Button limit120,
      @NonNull Button limit40, @NonNull Button limit60, @NonNull Button limit80,
      @NonNull LinearLayout limitAsk, @NonNull Button limitLater, @NonNull Button limitLockButton,
      @NonNull TextView limitText, @NonNull ImageButton lockButton, @NonNull LinearLayout mediaBar,
      @NonNull ImageButton mediaNext, @NonNull ImageButton mediaPlay, @NonNull ImageButton mediaPrev,
      @NonNull TextView mediaTitle, @NonNull OilLifeBar oilEngine, @NonNull OilLifeBar oilGear,
      @NonNull ImageButton papersButton, @NonNull ImageButton pipaButton, @NonNull TextView placeText,
      @NonNull LinearLayout questions, @NonNull RoadView road, @NonNull Button settingsButton,
      @NonNull TextView setupBanner, @NonNull TextView tripText, @NonNull TextView tripsButton) {
    this.rootView = rootView;
    this.alertText = alertText;
    this.askCare = askCare;
    this.askSpeed = askSpeed;
    this.askTrack = askTrack;
    this.askTrip = askTrip;
    this.changedButton = changedButton;
    this.engineText = engineText;
    this.gauge = gauge;
    this.limit100 = limit100;
    this.limit120 = limit120;
    this.limit40 = limit40;
    this.limit60 = limit60;
    this.limit80 = limit80;
    this.limitAsk = limitAsk;
    this.limitLater = limitLater;
    this.limitLockButton = limitLockButton;
    this.limitText = limitText;
    this.lockButton = lockButton;
    this.mediaBar = mediaBar;
    this.mediaNext = mediaNext;
    this.mediaPlay = mediaPlay;
    this.mediaPrev = mediaPrev;
    this.mediaTitle = mediaTitle;
    this.oilEngine = oilEngine;
    this.oilGear = oilGear;
    this.papersButton = papersButton;
    this.pipaButton = pipaButton;
    this.placeText = placeText;
    this.questions = questions;
    this.road = road;
    this.settingsButton = settingsButton;
    this.setupBanner = setupBanner;
    this.tripText = tripText;
    this.tripsButton = tripsButton;
  }

  /**
   * Returns the same root view given to bind, which the three-argument inflate may already have
   * added to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attaching, so the root gets no LayoutParams from a parent and the
   * caller has to place it in a hierarchy itself.
   */
  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot always false makes the inflater return the layout's own root
    // rather than the parent, while a non-null parent still supplies LayoutParams for that root;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // Parent is nullable in the signature, but a true attachToParent with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before bind runs, so a missing view throws only after the root is
    // already in the parent.
    return bind(root);
  }

  /**
   * Accepts a tree from any source, not only from inflate, as long as every id below can be found
   * under rootView.
   */
  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported after the block.
    int id;
    // A break leaves this block with id still set to the failed lookup and skips the return inside
    // it; the block can only be left early by a break, so the code after it runs only on a miss.
    missingId: {
      // Lookups run in a fixed order, so when several views are missing only the first one in this
      // order is reported.
      id = R.id.alertText;
      TextView alertText = ViewBindings.findChildViewById(rootView, id);
      if (alertText == null) {
        break missingId;
      }

      id = R.id.askCare;
      Button askCare = ViewBindings.findChildViewById(rootView, id);
      if (askCare == null) {
        break missingId;
      }

      id = R.id.askSpeed;
      Button askSpeed = ViewBindings.findChildViewById(rootView, id);
      if (askSpeed == null) {
        break missingId;
      }

      id = R.id.askTrack;
      Button askTrack = ViewBindings.findChildViewById(rootView, id);
      if (askTrack == null) {
        break missingId;
      }

      id = R.id.askTrip;
      Button askTrip = ViewBindings.findChildViewById(rootView, id);
      if (askTrip == null) {
        break missingId;
      }

      id = R.id.changedButton;
      Button changedButton = ViewBindings.findChildViewById(rootView, id);
      if (changedButton == null) {
        break missingId;
      }

      id = R.id.engineText;
      TextView engineText = ViewBindings.findChildViewById(rootView, id);
      if (engineText == null) {
        break missingId;
      }

      id = R.id.gauge;
      SpeedometerView gauge = ViewBindings.findChildViewById(rootView, id);
      if (gauge == null) {
        break missingId;
      }

      id = R.id.limit100;
      Button limit100 = ViewBindings.findChildViewById(rootView, id);
      if (limit100 == null) {
        break missingId;
      }

      id = R.id.limit120;
      Button limit120 = ViewBindings.findChildViewById(rootView, id);
      if (limit120 == null) {
        break missingId;
      }

      id = R.id.limit40;
      Button limit40 = ViewBindings.findChildViewById(rootView, id);
      if (limit40 == null) {
        break missingId;
      }

      id = R.id.limit60;
      Button limit60 = ViewBindings.findChildViewById(rootView, id);
      if (limit60 == null) {
        break missingId;
      }

      id = R.id.limit80;
      Button limit80 = ViewBindings.findChildViewById(rootView, id);
      if (limit80 == null) {
        break missingId;
      }

      // LinearLayout containers are checked the same way as the buttons inside them; finding a
      // container does not stand in for finding its children, since each child is looked up by its
      // own id.
      id = R.id.limitAsk;
      LinearLayout limitAsk = ViewBindings.findChildViewById(rootView, id);
      if (limitAsk == null) {
        break missingId;
      }

      id = R.id.limitLater;
      Button limitLater = ViewBindings.findChildViewById(rootView, id);
      if (limitLater == null) {
        break missingId;
      }

      id = R.id.limitLockButton;
      Button limitLockButton = ViewBindings.findChildViewById(rootView, id);
      if (limitLockButton == null) {
        break missingId;
      }

      id = R.id.limitText;
      TextView limitText = ViewBindings.findChildViewById(rootView, id);
      if (limitText == null) {
        break missingId;
      }

      id = R.id.lockButton;
      ImageButton lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.mediaBar;
      LinearLayout mediaBar = ViewBindings.findChildViewById(rootView, id);
      if (mediaBar == null) {
        break missingId;
      }

      id = R.id.mediaNext;
      ImageButton mediaNext = ViewBindings.findChildViewById(rootView, id);
      if (mediaNext == null) {
        break missingId;
      }

      id = R.id.mediaPlay;
      ImageButton mediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (mediaPlay == null) {
        break missingId;
      }

      id = R.id.mediaPrev;
      ImageButton mediaPrev = ViewBindings.findChildViewById(rootView, id);
      if (mediaPrev == null) {
        break missingId;
      }

      id = R.id.mediaTitle;
      TextView mediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (mediaTitle == null) {
        break missingId;
      }

      id = R.id.oilEngine;
      OilLifeBar oilEngine = ViewBindings.findChildViewById(rootView, id);
      if (oilEngine == null) {
        break missingId;
      }

      id = R.id.oilGear;
      OilLifeBar oilGear = ViewBindings.findChildViewById(rootView, id);
      if (oilGear == null) {
        break missingId;
      }

      id = R.id.papersButton;
      ImageButton papersButton = ViewBindings.findChildViewById(rootView, id);
      if (papersButton == null) {
        break missingId;
      }

      id = R.id.pipaButton;
      ImageButton pipaButton = ViewBindings.findChildViewById(rootView, id);
      if (pipaButton == null) {
        break missingId;
      }

      id = R.id.placeText;
      TextView placeText = ViewBindings.findChildViewById(rootView, id);
      if (placeText == null) {
        break missingId;
      }

      id = R.id.questions;
      LinearLayout questions = ViewBindings.findChildViewById(rootView, id);
      if (questions == null) {
        break missingId;
      }

      id = R.id.road;
      RoadView road = ViewBindings.findChildViewById(rootView, id);
      if (road == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.setupBanner;
      TextView setupBanner = ViewBindings.findChildViewById(rootView, id);
      if (setupBanner == null) {
        break missingId;
      }

      id = R.id.tripText;
      TextView tripText = ViewBindings.findChildViewById(rootView, id);
      if (tripText == null) {
        break missingId;
      }

      // Last lookup; only when this one also succeeds does control reach the return below.
      id = R.id.tripsButton;
      TextView tripsButton = ViewBindings.findChildViewById(rootView, id);
      if (tripsButton == null) {
        break missingId;
      }

      // Reached only when all 34 lookups succeeded. The cast still throws ClassCastException if
      // rootView is not a FrameLayout, even though every child was found.
      return new ActivityDashboardBinding((FrameLayout) rootView, alertText, askCare, askSpeed,
          askTrack, askTrip, changedButton, engineText, gauge, limit100, limit120, limit40, limit60,
          limit80, limitAsk, limitLater, limitLockButton, limitText, lockButton, mediaBar,
          mediaNext, mediaPlay, mediaPrev, mediaTitle, oilEngine, oilGear, papersButton, pipaButton,
          placeText, questions, road, settingsButton, setupBanner, tripText, tripsButton);
    }
    // Worked example: if the limitAsk lookup returns null, id still holds R.id.limitAsk,
    // 2131230829, and getResourceName turns it into a full name of the form package:type/entry
    // ending in id/limitAsk, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException instead of returning null, so callers never receive a
    // binding that is missing a view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
