/*
 * Binds the views of one inflated mission-brief layout to typed fields: a hint text and its title
 * text for each of levels 1 through 13, plus the root LinearLayout. inflate builds the layout and
 * passes its root to bind. bind looks up every text view below that root in field order and stops
 * at the first one that is missing. When all 26 are found it returns a binding holding them;
 * otherwise it throws a NullPointerException naming the missing id. Every field is final and set
 * once, so a binding keeps the views it was bound to.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

/**
 * Holds the views of the mission_brief_hint layout, the per-level mission briefs and hints that
 * fragment_home includes as layout_mission_brief.
 */
public final class MissionBriefHintBinding implements ViewBinding {
  /**
   * rootView and missionBriefLinearContainer refer to the same LinearLayout, the layout's
   * top-level element. When the layout is included with an id, that id replaces the root's own.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields run from level 10 to 13, then 1 to 9, the order of their ids sorted as text; the
   * constructor and bind keep this same order.
   */
  @NonNull
  public final TextView level10BriefHint;

  @NonNull
  public final TextView level10BriefHintTitle;

  @NonNull
  public final TextView level11BriefHint;

  @NonNull
  public final TextView level11BriefHintTitle;

  @NonNull
  public final TextView level12BriefHint;

  @NonNull
  public final TextView level12BriefHintTitle;

  @NonNull
  public final TextView level13BriefHint;

  @NonNull
  public final TextView level13BriefHintTitle;

  /**
   * Level 1 comes after level 13 here; the number in each name, not its position, gives the level.
   */
  @NonNull
  public final TextView level1BriefHint;

  @NonNull
  public final TextView level1BriefHintTitle;

  @NonNull
  public final TextView level2BriefHint;

  @NonNull
  public final TextView level2BriefHintTitle;

  @NonNull
  public final TextView level3BriefHint;

  @NonNull
  public final TextView level3BriefHintTitle;

  @NonNull
  public final TextView level4BriefHint;

  @NonNull
  public final TextView level4BriefHintTitle;

  @NonNull
  public final TextView level5BriefHint;

  @NonNull
  public final TextView level5BriefHintTitle;

  @NonNull
  public final TextView level6BriefHint;

  @NonNull
  public final TextView level6BriefHintTitle;

  @NonNull
  public final TextView level7BriefHint;

  @NonNull
  public final TextView level7BriefHintTitle;

  @NonNull
  public final TextView level8BriefHint;

  @NonNull
  public final TextView level8BriefHintTitle;

  @NonNull
  public final TextView level9BriefHint;

  @NonNull
  public final TextView level9BriefHintTitle;

  /**
   * Public, while rootView is reached only through getRoot.
   */
  @NonNull
  public final LinearLayout missionBriefLinearContainer;

  /**
   * Private, so instances come only from bind. The TextView arguments are interchangeable at
   * compile time, so their order must match the call in bind.
   */
  private MissionBriefHintBinding(@NonNull LinearLayout rootView,
      @NonNull TextView level10BriefHint, @NonNull TextView level10BriefHintTitle,
      @NonNull TextView level11BriefHint, @NonNull TextView level11BriefHintTitle,
      @NonNull TextView level12BriefHint, @NonNull TextView level12BriefHintTitle,
      @NonNull TextView level13BriefHint, @NonNull TextView level13BriefHintTitle,
      @NonNull TextView level1BriefHint, @NonNull TextView level1BriefHintTitle,
      @NonNull TextView level2BriefHint, @NonNull TextView level2BriefHintTitle,
      @NonNull TextView level3BriefHint, @NonNull TextView level3BriefHintTitle,
      @NonNull TextView level4BriefHint, @NonNull TextView level4BriefHintTitle,
      @NonNull TextView level5BriefHint, @NonNull TextView level5BriefHintTitle,
      @NonNull TextView level6BriefHint, @NonNull TextView level6BriefHintTitle,
      @NonNull TextView level7BriefHint, @NonNull TextView level7BriefHintTitle,
      @NonNull TextView level8BriefHint, @NonNull TextView level8BriefHintTitle,
      @NonNull TextView level9BriefHint, @NonNull TextView level9BriefHintTitle,
      @NonNull LinearLayout missionBriefLinearContainer) {
    // Each argument is stored as given, with no check, because bind has already found every view.
    this.rootView = rootView;
    this.level10BriefHint = level10BriefHint;
    this.level10BriefHintTitle = level10BriefHintTitle;
    this.level11BriefHint = level11BriefHint;
    this.level11BriefHintTitle = level11BriefHintTitle;
    this.level12BriefHint = level12BriefHint;
    this.level12BriefHintTitle = level12BriefHintTitle;
    this.level13BriefHint = level13BriefHint;
    this.level13BriefHintTitle = level13BriefHintTitle;
    this.level1BriefHint = level1BriefHint;
    this.level1BriefHintTitle = level1BriefHintTitle;
    this.level2BriefHint = level2BriefHint;
    this.level2BriefHintTitle = level2BriefHintTitle;
    this.level3BriefHint = level3BriefHint;
    this.level3BriefHintTitle = level3BriefHintTitle;
    this.level4BriefHint = level4BriefHint;
    this.level4BriefHintTitle = level4BriefHintTitle;
    this.level5BriefHint = level5BriefHint;
    this.level5BriefHintTitle = level5BriefHintTitle;
    this.level6BriefHint = level6BriefHint;
    this.level6BriefHintTitle = level6BriefHintTitle;
    this.level7BriefHint = level7BriefHint;
    this.level7BriefHintTitle = level7BriefHintTitle;
    this.level8BriefHint = level8BriefHint;
    this.level8BriefHintTitle = level8BriefHintTitle;
    this.level9BriefHint = level9BriefHint;
    this.level9BriefHintTitle = level9BriefHintTitle;
    this.missionBriefLinearContainer = missionBriefLinearContainer;
  }

  /**
   * Returns LinearLayout, narrower than the View that the interface declares, so callers can add
   * child views without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a parent and stays unattached until the
   * caller adds it.
   */
  @NonNull
  public static MissionBriefHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, or addView throws NullPointerException.
   */
  @NonNull
  public static MissionBriefHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and uses parent only for its layout params. The addView below then
    // attaches the root once, and bind always receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.mission_brief_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs in both cases, so a layout missing a view throws here even after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout, including one included in another layout; nothing
   * is inflated here.
   */
  @NonNull
  public static MissionBriefHintBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the exception below.
    int id;
    // id is set just before each lookup, so after a break it still holds the id whose view was not
    // found.
    missingId: {
      // Lookups stop at the first miss: if both level10_brief_hint and level3_brief_hint_title are
      // absent, only level10_brief_hint is reported.
      id = R.id.level10_brief_hint;
      TextView level10BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level10BriefHint == null) {
        break missingId;
      }

      id = R.id.level10_brief_hint_title;
      TextView level10BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level10BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level11_brief_hint;
      TextView level11BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level11BriefHint == null) {
        break missingId;
      }

      id = R.id.level11_brief_hint_title;
      TextView level11BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level11BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level12_brief_hint;
      TextView level12BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level12BriefHint == null) {
        break missingId;
      }

      id = R.id.level12_brief_hint_title;
      TextView level12BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level12BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level13_brief_hint;
      TextView level13BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level13BriefHint == null) {
        break missingId;
      }

      id = R.id.level13_brief_hint_title;
      TextView level13BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level13BriefHintTitle == null) {
        break missingId;
      }

      // Level 1 is looked up after level 13, matching the field and constructor order.
      id = R.id.level1_brief_hint;
      TextView level1BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level1BriefHint == null) {
        break missingId;
      }

      id = R.id.level1_brief_hint_title;
      TextView level1BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level1BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level2_brief_hint;
      TextView level2BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level2BriefHint == null) {
        break missingId;
      }

      id = R.id.level2_brief_hint_title;
      TextView level2BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level2BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level3_brief_hint;
      TextView level3BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level3BriefHint == null) {
        break missingId;
      }

      id = R.id.level3_brief_hint_title;
      TextView level3BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level3BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level4_brief_hint;
      TextView level4BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level4BriefHint == null) {
        break missingId;
      }

      id = R.id.level4_brief_hint_title;
      TextView level4BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level4BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level5_brief_hint;
      TextView level5BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level5BriefHint == null) {
        break missingId;
      }

      id = R.id.level5_brief_hint_title;
      TextView level5BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level5BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level6_brief_hint;
      TextView level6BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level6BriefHint == null) {
        break missingId;
      }

      id = R.id.level6_brief_hint_title;
      TextView level6BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level6BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level7_brief_hint;
      TextView level7BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level7BriefHint == null) {
        break missingId;
      }

      id = R.id.level7_brief_hint_title;
      TextView level7BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level7BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level8_brief_hint;
      TextView level8BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level8BriefHint == null) {
        break missingId;
      }

      id = R.id.level8_brief_hint_title;
      TextView level8BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level8BriefHintTitle == null) {
        break missingId;
      }

      id = R.id.level9_brief_hint;
      TextView level9BriefHint = ViewBindings.findChildViewById(rootView, id);
      if (level9BriefHint == null) {
        break missingId;
      }

      // Last lookup; past it, all 26 text views are non-null.
      id = R.id.level9_brief_hint_title;
      TextView level9BriefHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (level9BriefHintTitle == null) {
        break missingId;
      }

      // The container is the root itself, so it is not looked up; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout missionBriefLinearContainer = (LinearLayout) rootView;

      // rootView is cast again for the first argument, so both LinearLayout fields of the binding
      // hold the same object.
      return new MissionBriefHintBinding((LinearLayout) rootView, level10BriefHint,
          level10BriefHintTitle, level11BriefHint, level11BriefHintTitle, level12BriefHint,
          level12BriefHintTitle, level13BriefHint, level13BriefHintTitle, level1BriefHint,
          level1BriefHintTitle, level2BriefHint, level2BriefHintTitle, level3BriefHint,
          level3BriefHintTitle, level4BriefHint, level4BriefHintTitle, level5BriefHint,
          level5BriefHintTitle, level6BriefHint, level6BriefHintTitle, level7BriefHint,
          level7BriefHintTitle, level8BriefHint, level8BriefHintTitle, level9BriefHint,
          level9BriefHintTitle, missionBriefLinearContainer);
    }
    // getResourceName gives the full package:type/entry name for the id, and throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, not as a resource or inflation exception,
    // so callers catching the failure must expect that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
