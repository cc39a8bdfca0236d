/*
 * Binds the fragment_home layout to typed references. inflate builds the view tree from
 * R.layout.fragment_home, can add it to a parent, and then hands the root to bind. bind looks up
 * each required child by id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it. Otherwise it passes every view to the private constructor,
 * which only stores them in final fields, so a binding exists only when every lookup returned a
 * non-null view. The layout_mission_brief child is wrapped in its own MissionBriefHintBinding
 * rather than kept as a raw view.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.R;

/**
 * This class provides a convenient way to access the views inside a layout
 * file without having to use the findViewById method each time you want to
 * access a view. With this class, you can access the views directly from the
 * layout file, and the binding object will handle the task of performing a
 * lookup and caching the view for you.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The root passed to bind, typed as the layout's top-level FrameLayout. bind casts it only after
   * every child lookup has passed, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Field names are the ids in camel case, so to find a field in the layout you convert back:
   * arrowHintText is arrow_hint_text. R.id.GameInitializeProgressBar keeps its leading capital
   * unchanged.
   */
  @NonNull
  public final ProgressBar GameInitializeProgressBar;

  @NonNull
  public final FrameLayout arrowHint;

  @NonNull
  public final TextView arrowHintText;

  @NonNull
  public final TextView authenticationAlertDialog;

  @NonNull
  public final CardView authenticationStatusDialogBox;

  @NonNull
  public final Button buttonBuyWeapon;

  @NonNull
  public final Button buttonGetFreeWeapon;

  @NonNull
  public final Button buttonManualSignIn;

  @NonNull
  public final Button buttonMissionBrief;

  /**
   * Looked up under R.id.button_mission_brief_Frame and separate from buttonMissionBrief.
   * buttonPlayFrame pairs with buttonPlay the same way through R.id.button_playFrame.
   */
  @NonNull
  public final FrameLayout buttonMissionBriefFrame;

  @NonNull
  public final Button buttonPlay;

  @NonNull
  public final FrameLayout buttonPlayFrame;

  @NonNull
  public final Button buttonSignIn;

  /**
   * Holds a nested binding, not a view. bind finds the layout_mission_brief child as a plain View
   * and passes it to MissionBriefHintBinding.bind, so that layout's own children are reached
   * through this object.
   */
  @NonNull
  public final MissionBriefHintBinding layoutMissionBrief;

  @NonNull
  public final ImageButton messageBox;

  @NonNull
  public final RelativeLayout messageBoxContainer;

  @NonNull
  public final LinearLayout messageBoxPopupBar;

  @NonNull
  public final ScrollView messageBoxPopupScrollview;

  @NonNull
  public final TextView messageBoxTextView;

  @NonNull
  public final ImageButton missionBriefCloseButton;

  @NonNull
  public final RelativeLayout missionBriefRelativeContainer;

  @NonNull
  public final ScrollView missionBriefScrollview;

  @NonNull
  public final CardView playGameSignInCard;

  @NonNull
  public final TextView popupArmourQty;

  @NonNull
  public final TextView popupArmourTitle;

  @NonNull
  public final TextView popupArrowQty;

  @NonNull
  public final TextView popupArrowTitle;

  @NonNull
  public final TextView popupHintMessage;

  @NonNull
  public final TextView popupHintTitle;

  @NonNull
  public final LinearLayout popupInventoryArmourContainer;

  @NonNull
  public final LinearLayout popupInventoryArrowContainer;

  @NonNull
  public final TextView popupInventoryTitle;

  @NonNull
  public final TextView popupNewPurchaseMessage;

  @NonNull
  public final TextView popupNewPurchaseTitle;

  @NonNull
  public final TextView privacyPolicyLink;

  @NonNull
  public final Button signInClose;

  @NonNull
  public final ImageView signInImage;

  @NonNull
  public final Button syncWithCloud;

  /**
   * Private, so a binding is only created through bind after every lookup has succeeded. The
   * argument order must match the call in bind: many parameters share a type, such as the
   * TextViews popupArmourQty and popupArmourTitle, so a swap would still compile and bind the
   * wrong views.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar GameInitializeProgressBar, @NonNull FrameLayout arrowHint,
      @NonNull TextView arrowHintText, @NonNull TextView authenticationAlertDialog,
      @NonNull CardView authenticationStatusDialogBox, @NonNull Button buttonBuyWeapon,
      @NonNull Button buttonGetFreeWeapon, @NonNull Button buttonManualSignIn,
      @NonNull Button buttonMissionBrief, @NonNull FrameLayout buttonMissionBriefFrame,
      @NonNull Button buttonPlay, @NonNull FrameLayout buttonPlayFrame,
      @NonNull Button buttonSignIn, @NonNull MissionBriefHintBinding layoutMissionBrief,
      @NonNull ImageButton messageBox, @NonNull RelativeLayout messageBoxContainer,
      @NonNull LinearLayout messageBoxPopupBar, @NonNull ScrollView messageBoxPopupScrollview,
      @NonNull TextView messageBoxTextView, @NonNull ImageButton missionBriefCloseButton,
      @NonNull RelativeLayout missionBriefRelativeContainer, @NonNull ScrollView missionBriefScrollview,
      @NonNull CardView playGameSignInCard, @NonNull TextView popupArmourQty,
      @NonNull TextView popupArmourTitle, @NonNull TextView popupArrowQty,
      @NonNull TextView popupArrowTitle, @NonNull TextView popupHintMessage,
      @NonNull TextView popupHintTitle, @NonNull LinearLayout popupInventoryArmourContainer,
      @NonNull LinearLayout popupInventoryArrowContainer, @NonNull TextView popupInventoryTitle,
      @NonNull TextView popupNewPurchaseMessage, @NonNull TextView popupNewPurchaseTitle,
      @NonNull TextView privacyPolicyLink, @NonNull Button signInClose,
      @NonNull ImageView signInImage, @NonNull Button syncWithCloud) {
    // Plain field stores with no checks; the non-null guarantee comes entirely from the lookups in
    // bind.
    this.rootView = rootView;
    this.GameInitializeProgressBar = GameInitializeProgressBar;
    this.arrowHint = arrowHint;
    this.arrowHintText = arrowHintText;
    this.authenticationAlertDialog = authenticationAlertDialog;
    this.authenticationStatusDialogBox = authenticationStatusDialogBox;
    this.buttonBuyWeapon = buttonBuyWeapon;
    this.buttonGetFreeWeapon = buttonGetFreeWeapon;
    this.buttonManualSignIn = buttonManualSignIn;
    this.buttonMissionBrief = buttonMissionBrief;
    this.buttonMissionBriefFrame = buttonMissionBriefFrame;
    this.buttonPlay = buttonPlay;
    this.buttonPlayFrame = buttonPlayFrame;
    this.buttonSignIn = buttonSignIn;
    this.layoutMissionBrief = layoutMissionBrief;
    this.messageBox = messageBox;
    this.messageBoxContainer = messageBoxContainer;
    this.messageBoxPopupBar = messageBoxPopupBar;
    this.messageBoxPopupScrollview = messageBoxPopupScrollview;
    this.messageBoxTextView = messageBoxTextView;
    this.missionBriefCloseButton = missionBriefCloseButton;
    this.missionBriefRelativeContainer = missionBriefRelativeContainer;
    this.missionBriefScrollview = missionBriefScrollview;
    this.playGameSignInCard = playGameSignInCard;
    this.popupArmourQty = popupArmourQty;
    this.popupArmourTitle = popupArmourTitle;
    this.popupArrowQty = popupArrowQty;
    this.popupArrowTitle = popupArrowTitle;
    this.popupHintMessage = popupHintMessage;
    this.popupHintTitle = popupHintTitle;
    this.popupInventoryArmourContainer = popupInventoryArmourContainer;
    this.popupInventoryArrowContainer = popupInventoryArrowContainer;
    this.popupInventoryTitle = popupInventoryTitle;
    this.popupNewPurchaseMessage = popupNewPurchaseMessage;
    this.popupNewPurchaseTitle = popupNewPurchaseTitle;
    this.privacyPolicyLink = privacyPolicyLink;
    this.signInClose = signInClose;
    this.signInImage = signInImage;
    this.syncWithCloud = syncWithCloud;
  }

  /**
   * Returns the same FrameLayout that bind received, typed narrower than ViewBinding's View so
   * callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller gets a detached tree and must add
   * getRoot() to a container itself.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since parent.addView is called on it
   * directly and a null parent throws NullPointerException.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. The parent still supplies layout
    // params for the root, and the manual addView below does the attaching, so root stays the
    // layout's own top view instead of the parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a view is missing the exception is thrown with the tree
    // already attached to parent.
    return bind(root);
  }

  /**
   * Also works on a view tree inflated elsewhere. Each child is searched for below rootView only,
   * and the lookups run in the same order as the fields.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the exception below.
    int id;
    // The labelled block lets each failed lookup jump straight past the constructor call. id
    // always holds the id of the lookup that just ran, so the message names the first missing
    // view. For example, if arrow_hint exists but arrow_hint_text does not, the break happens with
    // id equal to R.id.arrow_hint_text and none of the later lookups run.
    missingId: {
      id = R.id.GameInitializeProgressBar;
      // findChildViewById returns null when no view under rootView carries the id. Its generic
      // result is assigned to ProgressBar unchecked, so a view of another type with this id fails
      // with ClassCastException rather than the missing-view message.
      ProgressBar GameInitializeProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (GameInitializeProgressBar == null) {
        break missingId;
      }

      id = R.id.arrow_hint;
      FrameLayout arrowHint = ViewBindings.findChildViewById(rootView, id);
      if (arrowHint == null) {
        break missingId;
      }

      id = R.id.arrow_hint_text;
      TextView arrowHintText = ViewBindings.findChildViewById(rootView, id);
      if (arrowHintText == null) {
        break missingId;
      }

      id = R.id.authentication_alert_dialog;
      TextView authenticationAlertDialog = ViewBindings.findChildViewById(rootView, id);
      if (authenticationAlertDialog == null) {
        break missingId;
      }

      id = R.id.authentication_status_dialog_box;
      CardView authenticationStatusDialogBox = ViewBindings.findChildViewById(rootView, id);
      if (authenticationStatusDialogBox == null) {
        break missingId;
      }

      id = R.id.button_buy_weapon;
      Button buttonBuyWeapon = ViewBindings.findChildViewById(rootView, id);
      if (buttonBuyWeapon == null) {
        break missingId;
      }

      id = R.id.button_get_free_weapon;
      Button buttonGetFreeWeapon = ViewBindings.findChildViewById(rootView, id);
      if (buttonGetFreeWeapon == null) {
        break missingId;
      }

      id = R.id.button_manual_sign_in;
      Button buttonManualSignIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonManualSignIn == null) {
        break missingId;
      }

      // The id keeps a trailing underscore that the field name buttonMissionBrief drops, so this
      // id and its field do not convert back and forth directly.
      id = R.id.button_mission_brief_;
      Button buttonMissionBrief = ViewBindings.findChildViewById(rootView, id);
      if (buttonMissionBrief == null) {
        break missingId;
      }

      id = R.id.button_mission_brief_Frame;
      FrameLayout buttonMissionBriefFrame = ViewBindings.findChildViewById(rootView, id);
      if (buttonMissionBriefFrame == null) {
        break missingId;
      }

      id = R.id.button_play;
      Button buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_playFrame;
      FrameLayout buttonPlayFrame = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlayFrame == null) {
        break missingId;
      }

      id = R.id.button_sign_in;
      Button buttonSignIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignIn == null) {
        break missingId;
      }

      id = R.id.layout_mission_brief;
      // Looked up as a plain View because its children are bound separately; this null check
      // covers only the included root itself.
      View layoutMissionBrief = ViewBindings.findChildViewById(rootView, id);
      if (layoutMissionBrief == null) {
        break missingId;
      }
      // The nested binding is created mid-sequence, before the remaining ids are checked. If a
      // later lookup fails, the nested binding is discarded along with the other locals.
      MissionBriefHintBinding binding_layoutMissionBrief = MissionBriefHintBinding.bind(layoutMissionBrief);

      id = R.id.message_box;
      ImageButton messageBox = ViewBindings.findChildViewById(rootView, id);
      if (messageBox == null) {
        break missingId;
      }

      id = R.id.message_box_container;
      RelativeLayout messageBoxContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageBoxContainer == null) {
        break missingId;
      }

      id = R.id.message_box_popup_bar;
      LinearLayout messageBoxPopupBar = ViewBindings.findChildViewById(rootView, id);
      if (messageBoxPopupBar == null) {
        break missingId;
      }

      id = R.id.message_box_popup_scrollview;
      ScrollView messageBoxPopupScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageBoxPopupScrollview == null) {
        break missingId;
      }

      id = R.id.message_box_text_view;
      TextView messageBoxTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageBoxTextView == null) {
        break missingId;
      }

      id = R.id.mission_brief_close_button;
      ImageButton missionBriefCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (missionBriefCloseButton == null) {
        break missingId;
      }

      id = R.id.mission_brief_relative_container;
      RelativeLayout missionBriefRelativeContainer = ViewBindings.findChildViewById(rootView, id);
      if (missionBriefRelativeContainer == null) {
        break missingId;
      }

      id = R.id.mission_brief_scrollview;
      ScrollView missionBriefScrollview = ViewBindings.findChildViewById(rootView, id);
      if (missionBriefScrollview == null) {
        break missingId;
      }

      id = R.id.play_game_sign_in_card;
      CardView playGameSignInCard = ViewBindings.findChildViewById(rootView, id);
      if (playGameSignInCard == null) {
        break missingId;
      }

      id = R.id.popup_armour_qty;
      TextView popupArmourQty = ViewBindings.findChildViewById(rootView, id);
      if (popupArmourQty == null) {
        break missingId;
      }

      id = R.id.popup_armour_title;
      TextView popupArmourTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupArmourTitle == null) {
        break missingId;
      }

      id = R.id.popup_arrow_qty;
      TextView popupArrowQty = ViewBindings.findChildViewById(rootView, id);
      if (popupArrowQty == null) {
        break missingId;
      }

      id = R.id.popup_arrow_title;
      TextView popupArrowTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupArrowTitle == null) {
        break missingId;
      }

      id = R.id.popup_hint_message;
      TextView popupHintMessage = ViewBindings.findChildViewById(rootView, id);
      if (popupHintMessage == null) {
        break missingId;
      }

      id = R.id.popup_hint_title;
      TextView popupHintTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupHintTitle == null) {
        break missingId;
      }

      id = R.id.popup_inventory_armour_container;
      LinearLayout popupInventoryArmourContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupInventoryArmourContainer == null) {
        break missingId;
      }

      id = R.id.popup_inventory_arrow_container;
      LinearLayout popupInventoryArrowContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupInventoryArrowContainer == null) {
        break missingId;
      }

      id = R.id.popup_inventory_title;
      TextView popupInventoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInventoryTitle == null) {
        break missingId;
      }

      id = R.id.popup_new_purchase_message;
      TextView popupNewPurchaseMessage = ViewBindings.findChildViewById(rootView, id);
      if (popupNewPurchaseMessage == null) {
        break missingId;
      }

      id = R.id.popup_new_purchase_title;
      TextView popupNewPurchaseTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupNewPurchaseTitle == null) {
        break missingId;
      }

      id = R.id.privacy_policy_link;
      TextView privacyPolicyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyLink == null) {
        break missingId;
      }

      id = R.id.sign_in_close;
      Button signInClose = ViewBindings.findChildViewById(rootView, id);
      if (signInClose == null) {
        break missingId;
      }

      id = R.id.sign_in_image;
      ImageView signInImage = ViewBindings.findChildViewById(rootView, id);
      if (signInImage == null) {
        break missingId;
      }

      // The last lookup. Past it, every local is non-null, which is what lets the constructor's
      // @NonNull annotations hold.
      id = R.id.sync_with_cloud;
      Button syncWithCloud = ViewBindings.findChildViewById(rootView, id);
      if (syncWithCloud == null) {
        break missingId;
      }

      // Reached only when every lookup passed. rootView is cast to FrameLayout here, after all the
      // searches, and the nested binding, not the raw included view, fills the layoutMissionBrief
      // slot.
      return new FragmentHomeBinding((FrameLayout) rootView, GameInitializeProgressBar, arrowHint,
          arrowHintText, authenticationAlertDialog, authenticationStatusDialogBox, buttonBuyWeapon,
          buttonGetFreeWeapon, buttonManualSignIn, buttonMissionBrief, buttonMissionBriefFrame,
          buttonPlay, buttonPlayFrame, buttonSignIn, binding_layoutMissionBrief, messageBox,
          messageBoxContainer, messageBoxPopupBar, messageBoxPopupScrollview, messageBoxTextView,
          missionBriefCloseButton, missionBriefRelativeContainer, missionBriefScrollview,
          playGameSignInCard, popupArmourQty, popupArmourTitle, popupArrowQty, popupArrowTitle,
          popupHintMessage, popupHintTitle, popupInventoryArmourContainer, popupInventoryArrowContainer,
          popupInventoryTitle, popupNewPurchaseMessage, popupNewPurchaseTitle, privacyPolicyLink,
          signInClose, signInImage, syncWithCloud);
    }
    // Turns the numeric id into its full name, e.g. a missing arrow_hint is reported as
    // com.obraro.legendsofraavana:id/arrow_hint rather than as an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of inflate and bind are not forced to handle
    // it. The message is the fixed prefix followed by the resource name built just above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
