/*
 * Wraps the inflated fragment_game_level layout in an object that exposes its views as typed,
 * non-null fields, so callers don't have to look them up by id. The two inflate methods build the
 * view tree and pass its root to bind. bind finds each required view under that root in a fixed
 * order, then hands them all to the private constructor. The layout has nine level groups, and
 * Level9 also has four sub-entries; each group is a button, a frame, a text view and a
 * tick-or-lock button. If any required view is absent, bind throws an exception naming the first
 * missing id instead of returning a partial binding.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

public final class FragmentGameLevelBinding implements ViewBinding {
  /**
   * The exact view that was passed to bind, cast to NestedScrollView, and returned unchanged by
   * getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each level is bound as four fields that share a prefix: the level button, its enclosing frame,
   * its label and its tick-or-lock mark button. Levels 1 through 8 repeat this pattern exactly.
   */
  @NonNull
  public final ImageButton Level1;

  @NonNull
  public final FrameLayout Level1Frame;

  @NonNull
  public final TextView Level1Text;

  @NonNull
  public final ImageButton Level1TickOrLockMark;

  @NonNull
  public final ImageButton Level2;

  @NonNull
  public final FrameLayout Level2Frame;

  @NonNull
  public final TextView Level2Text;

  @NonNull
  public final ImageButton Level2TickOrLockMark;

  @NonNull
  public final ImageButton Level3;

  @NonNull
  public final FrameLayout Level3Frame;

  @NonNull
  public final TextView Level3Text;

  @NonNull
  public final ImageButton Level3TickOrLockMark;

  @NonNull
  public final ImageButton Level4;

  @NonNull
  public final FrameLayout Level4Frame;

  @NonNull
  public final TextView Level4Text;

  @NonNull
  public final ImageButton Level4TickOrLockMark;

  @NonNull
  public final ImageButton Level5;

  @NonNull
  public final FrameLayout Level5Frame;

  @NonNull
  public final TextView Level5Text;

  @NonNull
  public final ImageButton Level5TickOrLockMark;

  @NonNull
  public final ImageButton Level6;

  @NonNull
  public final FrameLayout Level6Frame;

  @NonNull
  public final TextView Level6Text;

  @NonNull
  public final ImageButton Level6TickOrLockMark;

  @NonNull
  public final ImageButton Level7;

  @NonNull
  public final FrameLayout Level7Frame;

  @NonNull
  public final TextView Level7Text;

  @NonNull
  public final ImageButton Level7TickOrLockMark;

  @NonNull
  public final ImageButton Level8;

  @NonNull
  public final FrameLayout Level8Frame;

  @NonNull
  public final TextView Level8Text;

  @NonNull
  public final ImageButton Level8TickOrLockMark;

  /**
   * Level9 has the same four parts as the other levels, but its Text and TickOrLockMark fields
   * come after the four Sub groups. This is because the fields are ordered lexically by name, and
   * "Sub" sorts before "Text" and "Tick".
   */
  @NonNull
  public final ImageButton Level9;

  @NonNull
  public final FrameLayout Level9Frame;

  /**
   * The four Level9 sub-entries each repeat the button, frame, text and mark pattern under the
   * prefixes Level9Sub1 to Level9Sub4.
   */
  @NonNull
  public final ImageButton Level9Sub1;

  @NonNull
  public final FrameLayout Level9Sub1Frame;

  @NonNull
  public final TextView Level9Sub1Text;

  @NonNull
  public final ImageButton Level9Sub1TickOrLockMark;

  @NonNull
  public final ImageButton Level9Sub2;

  @NonNull
  public final FrameLayout Level9Sub2Frame;

  @NonNull
  public final TextView Level9Sub2Text;

  @NonNull
  public final ImageButton Level9Sub2TickOrLockMark;

  @NonNull
  public final ImageButton Level9Sub3;

  @NonNull
  public final FrameLayout Level9Sub3Frame;

  @NonNull
  public final TextView Level9Sub3Text;

  @NonNull
  public final ImageButton Level9Sub3TickOrLockMark;

  @NonNull
  public final ImageButton Level9Sub4;

  @NonNull
  public final FrameLayout Level9Sub4Frame;

  @NonNull
  public final TextView Level9Sub4Text;

  @NonNull
  public final ImageButton Level9Sub4TickOrLockMark;

  /**
   * These two fields complete the Level9 group even though they are declared after its
   * sub-entries.
   */
  @NonNull
  public final TextView Level9Text;

  @NonNull
  public final ImageButton Level9TickOrLockMark;

  /**
   * Only bind calls this constructor, and it does so after checking that every view is non-null.
   * The parameters are positional and many share a type, so swapping two ImageButtons or two
   * TextViews in either this list or the call in bind would still compile but would wire the wrong
   * views.
   */
  private FragmentGameLevelBinding(@NonNull NestedScrollView rootView, @NonNull ImageButton Level1,
      @NonNull FrameLayout Level1Frame, @NonNull TextView Level1Text,
      @NonNull ImageButton Level1TickOrLockMark, @NonNull ImageButton Level2,
      @NonNull FrameLayout Level2Frame, @NonNull TextView Level2Text,
      @NonNull ImageButton Level2TickOrLockMark, @NonNull ImageButton Level3,
      @NonNull FrameLayout Level3Frame, @NonNull TextView Level3Text,
      @NonNull ImageButton Level3TickOrLockMark, @NonNull ImageButton Level4,
      @NonNull FrameLayout Level4Frame, @NonNull TextView Level4Text,
      @NonNull ImageButton Level4TickOrLockMark, @NonNull ImageButton Level5,
      @NonNull FrameLayout Level5Frame, @NonNull TextView Level5Text,
      @NonNull ImageButton Level5TickOrLockMark, @NonNull ImageButton Level6,
      @NonNull FrameLayout Level6Frame, @NonNull TextView Level6Text,
      @NonNull ImageButton Level6TickOrLockMark, @NonNull ImageButton Level7,
      @NonNull FrameLayout Level7Frame, @NonNull TextView Level7Text,
      @NonNull ImageButton Level7TickOrLockMark, @NonNull ImageButton Level8,
      @NonNull FrameLayout Level8Frame, @NonNull TextView Level8Text,
      @NonNull ImageButton Level8TickOrLockMark, @NonNull ImageButton Level9,
      @NonNull FrameLayout Level9Frame, @NonNull ImageButton Level9Sub1,
      @NonNull FrameLayout Level9Sub1Frame, @NonNull TextView Level9Sub1Text,
      @NonNull ImageButton Level9Sub1TickOrLockMark, @NonNull ImageButton Level9Sub2,
      @NonNull FrameLayout Level9Sub2Frame, @NonNull TextView Level9Sub2Text,
      @NonNull ImageButton Level9Sub2TickOrLockMark, @NonNull ImageButton Level9Sub3,
      @NonNull FrameLayout Level9Sub3Frame, @NonNull TextView Level9Sub3Text,
      @NonNull ImageButton Level9Sub3TickOrLockMark, @NonNull ImageButton Level9Sub4,
      @NonNull FrameLayout Level9Sub4Frame, @NonNull TextView Level9Sub4Text,
      @NonNull ImageButton Level9Sub4TickOrLockMark, @NonNull TextView Level9Text,
      @NonNull ImageButton Level9TickOrLockMark) {
    // The constructor stores the views without checking them again, so the non-null guarantee on
    // every field depends entirely on bind.
    this.rootView = rootView;
    this.Level1 = Level1;
    this.Level1Frame = Level1Frame;
    this.Level1Text = Level1Text;
    this.Level1TickOrLockMark = Level1TickOrLockMark;
    this.Level2 = Level2;
    this.Level2Frame = Level2Frame;
    this.Level2Text = Level2Text;
    this.Level2TickOrLockMark = Level2TickOrLockMark;
    this.Level3 = Level3;
    this.Level3Frame = Level3Frame;
    this.Level3Text = Level3Text;
    this.Level3TickOrLockMark = Level3TickOrLockMark;
    this.Level4 = Level4;
    this.Level4Frame = Level4Frame;
    this.Level4Text = Level4Text;
    this.Level4TickOrLockMark = Level4TickOrLockMark;
    this.Level5 = Level5;
    this.Level5Frame = Level5Frame;
    this.Level5Text = Level5Text;
    this.Level5TickOrLockMark = Level5TickOrLockMark;
    this.Level6 = Level6;
    this.Level6Frame = Level6Frame;
    this.Level6Text = Level6Text;
    this.Level6TickOrLockMark = Level6TickOrLockMark;
    this.Level7 = Level7;
    this.Level7Frame = Level7Frame;
    this.Level7Text = Level7Text;
    this.Level7TickOrLockMark = Level7TickOrLockMark;
    this.Level8 = Level8;
    this.Level8Frame = Level8Frame;
    this.Level8Text = Level8Text;
    this.Level8TickOrLockMark = Level8TickOrLockMark;
    this.Level9 = Level9;
    this.Level9Frame = Level9Frame;
    this.Level9Sub1 = Level9Sub1;
    this.Level9Sub1Frame = Level9Sub1Frame;
    this.Level9Sub1Text = Level9Sub1Text;
    this.Level9Sub1TickOrLockMark = Level9Sub1TickOrLockMark;
    this.Level9Sub2 = Level9Sub2;
    this.Level9Sub2Frame = Level9Sub2Frame;
    this.Level9Sub2Text = Level9Sub2Text;
    this.Level9Sub2TickOrLockMark = Level9Sub2TickOrLockMark;
    this.Level9Sub3 = Level9Sub3;
    this.Level9Sub3Frame = Level9Sub3Frame;
    this.Level9Sub3Text = Level9Sub3Text;
    this.Level9Sub3TickOrLockMark = Level9Sub3TickOrLockMark;
    this.Level9Sub4 = Level9Sub4;
    this.Level9Sub4Frame = Level9Sub4Frame;
    this.Level9Sub4Text = Level9Sub4Text;
    this.Level9Sub4TickOrLockMark = Level9Sub4TickOrLockMark;
    this.Level9Text = Level9Text;
    this.Level9TickOrLockMark = Level9TickOrLockMark;
  }

  /**
   * Returns the scrolling root of the layout, for example as the view a fragment shows. The level
   * views above are all found inside it.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The LayoutInflater therefore does not resolve the root's layout
   * parameters against a parent, and the returned root is detached.
   */
  @NonNull
  public static FragmentGameLevelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentGameLevelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always passed false, even when the caller asks to attach. With true, inflate
    // would return the parent rather than the layout root, and bind would then search and cast the
    // wrong view. The parent is still passed so the root's layout parameters are created for that
    // parent.
    View root = inflater.inflate(R.layout.fragment_game_level, parent, false);
    // Attaching by hand after inflating keeps root pointing at the layout's own root view, while
    // still adding it to the caller's parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflating and binding always go together here, so a layout missing any required id fails at
    // inflate time, not at a later field access.
    return bind(root);
  }

  /**
   * Works on any already-inflated view, whether it came from inflate or from elsewhere. rootView
   * must be a NestedScrollView, and every required id must exist beneath it.
   */
  @NonNull
  public static FragmentGameLevelBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so that after a failed lookup it still names the
    // view that was not found.
    int id;
    // The labelled block gives a single exit for every failed lookup. Any break jumps past the
    // return to the code that builds the error, which avoids repeating the throw after each check.
    missingId: {
      // Every lookup follows the same three steps: record the id, search rootView's descendants
      // for it, and leave the block at the first null. For example, if Level3Text were missing, id
      // would hold R.id.Level3Text when the break happens, the views already found would be
      // discarded, and the error would name Level3Text.
      id = R.id.Level1;
      // The assignment's type fixes the generic result type. If the view with this id is of an
      // incompatible class, the failure is a ClassCastException here, not the missing-id error.
      ImageButton Level1 = ViewBindings.findChildViewById(rootView, id);
      if (Level1 == null) {
        break missingId;
      }

      id = R.id.Level1Frame;
      FrameLayout Level1Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level1Frame == null) {
        break missingId;
      }

      id = R.id.Level1Text;
      TextView Level1Text = ViewBindings.findChildViewById(rootView, id);
      if (Level1Text == null) {
        break missingId;
      }

      id = R.id.Level1TickOrLockMark;
      ImageButton Level1TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level1TickOrLockMark == null) {
        break missingId;
      }

      // Levels 2 through 8 are checked in the same order as level 1: button, frame, text, mark.
      id = R.id.Level2;
      ImageButton Level2 = ViewBindings.findChildViewById(rootView, id);
      if (Level2 == null) {
        break missingId;
      }

      id = R.id.Level2Frame;
      FrameLayout Level2Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level2Frame == null) {
        break missingId;
      }

      id = R.id.Level2Text;
      TextView Level2Text = ViewBindings.findChildViewById(rootView, id);
      if (Level2Text == null) {
        break missingId;
      }

      id = R.id.Level2TickOrLockMark;
      ImageButton Level2TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level2TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level3;
      ImageButton Level3 = ViewBindings.findChildViewById(rootView, id);
      if (Level3 == null) {
        break missingId;
      }

      id = R.id.Level3Frame;
      FrameLayout Level3Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level3Frame == null) {
        break missingId;
      }

      id = R.id.Level3Text;
      TextView Level3Text = ViewBindings.findChildViewById(rootView, id);
      if (Level3Text == null) {
        break missingId;
      }

      id = R.id.Level3TickOrLockMark;
      ImageButton Level3TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level3TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level4;
      ImageButton Level4 = ViewBindings.findChildViewById(rootView, id);
      if (Level4 == null) {
        break missingId;
      }

      id = R.id.Level4Frame;
      FrameLayout Level4Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level4Frame == null) {
        break missingId;
      }

      id = R.id.Level4Text;
      TextView Level4Text = ViewBindings.findChildViewById(rootView, id);
      if (Level4Text == null) {
        break missingId;
      }

      id = R.id.Level4TickOrLockMark;
      ImageButton Level4TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level4TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level5;
      ImageButton Level5 = ViewBindings.findChildViewById(rootView, id);
      if (Level5 == null) {
        break missingId;
      }

      id = R.id.Level5Frame;
      FrameLayout Level5Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level5Frame == null) {
        break missingId;
      }

      id = R.id.Level5Text;
      TextView Level5Text = ViewBindings.findChildViewById(rootView, id);
      if (Level5Text == null) {
        break missingId;
      }

      id = R.id.Level5TickOrLockMark;
      ImageButton Level5TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level5TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level6;
      ImageButton Level6 = ViewBindings.findChildViewById(rootView, id);
      if (Level6 == null) {
        break missingId;
      }

      id = R.id.Level6Frame;
      FrameLayout Level6Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level6Frame == null) {
        break missingId;
      }

      id = R.id.Level6Text;
      TextView Level6Text = ViewBindings.findChildViewById(rootView, id);
      if (Level6Text == null) {
        break missingId;
      }

      id = R.id.Level6TickOrLockMark;
      ImageButton Level6TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level6TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level7;
      ImageButton Level7 = ViewBindings.findChildViewById(rootView, id);
      if (Level7 == null) {
        break missingId;
      }

      id = R.id.Level7Frame;
      FrameLayout Level7Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level7Frame == null) {
        break missingId;
      }

      id = R.id.Level7Text;
      TextView Level7Text = ViewBindings.findChildViewById(rootView, id);
      if (Level7Text == null) {
        break missingId;
      }

      id = R.id.Level7TickOrLockMark;
      ImageButton Level7TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level7TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level8;
      ImageButton Level8 = ViewBindings.findChildViewById(rootView, id);
      if (Level8 == null) {
        break missingId;
      }

      id = R.id.Level8Frame;
      FrameLayout Level8Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level8Frame == null) {
        break missingId;
      }

      id = R.id.Level8Text;
      TextView Level8Text = ViewBindings.findChildViewById(rootView, id);
      if (Level8Text == null) {
        break missingId;
      }

      id = R.id.Level8TickOrLockMark;
      ImageButton Level8TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level8TickOrLockMark == null) {
        break missingId;
      }

      // The Level9 lookups follow the field declaration order. Its button and frame are checked
      // first, then its four sub-entries, and its own text and mark last.
      id = R.id.Level9;
      ImageButton Level9 = ViewBindings.findChildViewById(rootView, id);
      if (Level9 == null) {
        break missingId;
      }

      id = R.id.Level9Frame;
      FrameLayout Level9Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level9Frame == null) {
        break missingId;
      }

      // Each sub-entry is checked as a full group of four before the next sub-entry begins. The
      // first missing view in this sequence is the one reported.
      id = R.id.Level9Sub1;
      ImageButton Level9Sub1 = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub1 == null) {
        break missingId;
      }

      id = R.id.Level9Sub1Frame;
      FrameLayout Level9Sub1Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub1Frame == null) {
        break missingId;
      }

      id = R.id.Level9Sub1Text;
      TextView Level9Sub1Text = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub1Text == null) {
        break missingId;
      }

      id = R.id.Level9Sub1TickOrLockMark;
      ImageButton Level9Sub1TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub1TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level9Sub2;
      ImageButton Level9Sub2 = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub2 == null) {
        break missingId;
      }

      id = R.id.Level9Sub2Frame;
      FrameLayout Level9Sub2Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub2Frame == null) {
        break missingId;
      }

      id = R.id.Level9Sub2Text;
      TextView Level9Sub2Text = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub2Text == null) {
        break missingId;
      }

      id = R.id.Level9Sub2TickOrLockMark;
      ImageButton Level9Sub2TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub2TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level9Sub3;
      ImageButton Level9Sub3 = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub3 == null) {
        break missingId;
      }

      id = R.id.Level9Sub3Frame;
      FrameLayout Level9Sub3Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub3Frame == null) {
        break missingId;
      }

      id = R.id.Level9Sub3Text;
      TextView Level9Sub3Text = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub3Text == null) {
        break missingId;
      }

      id = R.id.Level9Sub3TickOrLockMark;
      ImageButton Level9Sub3TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub3TickOrLockMark == null) {
        break missingId;
      }

      id = R.id.Level9Sub4;
      ImageButton Level9Sub4 = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub4 == null) {
        break missingId;
      }

      id = R.id.Level9Sub4Frame;
      FrameLayout Level9Sub4Frame = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub4Frame == null) {
        break missingId;
      }

      id = R.id.Level9Sub4Text;
      TextView Level9Sub4Text = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub4Text == null) {
        break missingId;
      }

      id = R.id.Level9Sub4TickOrLockMark;
      ImageButton Level9Sub4TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level9Sub4TickOrLockMark == null) {
        break missingId;
      }

      // Level9Text is only checked after all the sub-entry views are found. If both it and a
      // sub-entry view are missing, the error names the sub-entry.
      id = R.id.Level9Text;
      TextView Level9Text = ViewBindings.findChildViewById(rootView, id);
      if (Level9Text == null) {
        break missingId;
      }

      id = R.id.Level9TickOrLockMark;
      ImageButton Level9TickOrLockMark = ViewBindings.findChildViewById(rootView, id);
      if (Level9TickOrLockMark == null) {
        break missingId;
      }

      // The control only reaches this point when all 52 lookups succeeded. The cast of rootView is
      // not guarded, so a root of any other view type fails with a ClassCastException rather than
      // the missing-id error.
      return new FragmentGameLevelBinding((NestedScrollView) rootView, Level1, Level1Frame,
          Level1Text, Level1TickOrLockMark, Level2, Level2Frame, Level2Text, Level2TickOrLockMark,
          Level3, Level3Frame, Level3Text, Level3TickOrLockMark, Level4, Level4Frame, Level4Text,
          Level4TickOrLockMark, Level5, Level5Frame, Level5Text, Level5TickOrLockMark, Level6,
          Level6Frame, Level6Text, Level6TickOrLockMark, Level7, Level7Frame, Level7Text,
          Level7TickOrLockMark, Level8, Level8Frame, Level8Text, Level8TickOrLockMark, Level9,
          Level9Frame, Level9Sub1, Level9Sub1Frame, Level9Sub1Text, Level9Sub1TickOrLockMark,
          Level9Sub2, Level9Sub2Frame, Level9Sub2Text, Level9Sub2TickOrLockMark, Level9Sub3,
          Level9Sub3Frame, Level9Sub3Text, Level9Sub3TickOrLockMark, Level9Sub4, Level9Sub4Frame,
          Level9Sub4Text, Level9Sub4TickOrLockMark, Level9Text, Level9TickOrLockMark);
    }
    // The control reaches this point only through a break, so id is the first required id that was
    // not found. getResourceName turns the numeric id into its full resource name, so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is a NullPointerException with a message. A caller that catches it can read
    // from the message which layout view is required but absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
