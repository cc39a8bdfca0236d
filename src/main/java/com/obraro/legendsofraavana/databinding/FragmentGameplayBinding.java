/*
 * Wraps the inflated gameplay layout in one object whose final fields hold each required child
 * view, each looked up once by resource ID. Callers can inflate the layout through either inflate
 * overload or pass an already inflated tree to bind. Both paths end in bind, and bind is the only
 * place instances are made. bind looks up every child in a fixed order and stops at the first one
 * that is absent, so any binding it returns has all twenty-one child fields set. The root must be
 * a RelativeLayout, and getRoot hands it back so the host can display it.
 */
package com.obraro.legendsofraavana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obraro.legendsofraavana.CustomViews.AnalogPadView;
import com.obraro.legendsofraavana.CustomViews.ArmourView;
import com.obraro.legendsofraavana.CustomViews.GameMapView;
import com.obraro.legendsofraavana.CustomViews.HealthBarMain;
import com.obraro.legendsofraavana.CustomViews.JumpButtonForTouch;
import com.obraro.legendsofraavana.CustomViews.WeaponShootImageButton;
import com.obraro.legendsofraavana.JmeSurfaceView;
import com.obraro.legendsofraavana.R;

// Auto-generated like ViewBinding class for Gameplay fragment
public final class FragmentGameplayBinding implements ViewBinding {
    /**
     * Top of the inflated tree. It is kept private and exposed only through getRoot, which the
     * ViewBinding interface requires.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Child fields are public and final and are assigned once in the constructor. Because bind
     * rejects missing views, none of them is null on a returned binding. Each name is the
     * camel-case form of its ID, so camera_pan becomes cameraPan, and it must stay in step with
     * the matching lookup in bind.
     */
    @NonNull
    public final ProgressBar GameSurfaceViewProgress;

    @NonNull
    public final ImageButton cameraPan;

    @NonNull
    public final GameMapView gameMapView;

    @NonNull
    public final TextView gameNotification;

    @NonNull
    public final AnalogPadView gamePadView;

    @NonNull
    public final RelativeLayout gameplayFragmentContainerView;

    @NonNull
    public final JmeSurfaceView jmeSurfaceView;

    @NonNull
    public final TextView missionSuccessNotification;

    @NonNull
    public final ArmourView playerArmourButton;

    @NonNull
    public final HealthBarMain playerHealthBars;

    @NonNull
    public final JumpButtonForTouch playerJumpButton;

    @NonNull
    public final ImageButton playerMountButton;

    /**
     * The selected-weapon card, its image and its quantity text are three independent fields. Each
     * inner view is found by its own lookup under the root, not through the card.
     */
    @NonNull
    public final CardView selectedWeaponItem;

    @NonNull
    public final ImageView selectedWeaponItemImage;

    @NonNull
    public final TextView selectedWeaponItemQuantity;

    @NonNull
    public final WeaponShootImageButton shockwaveSpecialShootButton;

    @NonNull
    public final RelativeLayout shootButtonsContainer;

    @NonNull
    public final WeaponShootImageButton simpleShootButton;

    @NonNull
    public final ImageView splashScreenImage;

    @NonNull
    public final WeaponShootImageButton vfxThrowShootButton;

    @NonNull
    public final RecyclerView weaponListRecyclerView;

    /**
     * Private so that instances come only from bind, after every lookup has succeeded. The
     * parameter order must match the argument order in bind's final call. Several parameters share
     * a type (three WeaponShootImageButton, three TextView, two ImageView), so a swap would still
     * compile but wire the wrong view.
     */
    private FragmentGameplayBinding(@NonNull RelativeLayout rootView,
            @NonNull ProgressBar GameSurfaceViewProgress,
            @NonNull ImageButton cameraPan,
            @NonNull GameMapView gameMapView,
            @NonNull TextView gameNotification,
            @NonNull AnalogPadView gamePadView,
            @NonNull RelativeLayout gameplayFragmentContainerView,
            @NonNull JmeSurfaceView jmeSurfaceView,
            @NonNull TextView missionSuccessNotification,
            @NonNull ArmourView playerArmourButton,
            @NonNull HealthBarMain playerHealthBars,
            @NonNull JumpButtonForTouch playerJumpButton,
            @NonNull ImageButton playerMountButton,
            @NonNull CardView selectedWeaponItem,
            @NonNull ImageView selectedWeaponItemImage,
            @NonNull TextView selectedWeaponItemQuantity,
            @NonNull WeaponShootImageButton shockwaveSpecialShootButton,
            @NonNull RelativeLayout shootButtonsContainer,
            @NonNull WeaponShootImageButton simpleShootButton,
            @NonNull ImageView splashScreenImage,
            @NonNull WeaponShootImageButton vfxThrowShootButton,
            @NonNull RecyclerView weaponListRecyclerView) {
        this.rootView = rootView;
        this.GameSurfaceViewProgress = GameSurfaceViewProgress;
        this.cameraPan = cameraPan;
        this.gameMapView = gameMapView;
        this.gameNotification = gameNotification;
        this.gamePadView = gamePadView;
        this.gameplayFragmentContainerView = gameplayFragmentContainerView;
        this.jmeSurfaceView = jmeSurfaceView;
        this.missionSuccessNotification = missionSuccessNotification;
        this.playerArmourButton = playerArmourButton;
        this.playerHealthBars = playerHealthBars;
        this.playerJumpButton = playerJumpButton;
        this.playerMountButton = playerMountButton;
        this.selectedWeaponItem = selectedWeaponItem;
        this.selectedWeaponItemImage = selectedWeaponItemImage;
        this.selectedWeaponItemQuantity = selectedWeaponItemQuantity;
        this.shockwaveSpecialShootButton = shockwaveSpecialShootButton;
        this.shootButtonsContainer = shootButtonsContainer;
        this.simpleShootButton = simpleShootButton;
        this.splashScreenImage = splashScreenImage;
        this.vfxThrowShootButton = vfxThrowShootButton;
        this.weaponListRecyclerView = weaponListRecyclerView;
    }

    /**
     * Returns the same root that was passed to bind, typed as RelativeLayout rather than View, so
     * callers need no cast.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentGameplayBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container to build LayoutParams for the root from.
        // The root's own layout attributes are therefore not applied until it is added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentGameplayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the inflater can create layout parameters for the root, but
        // false keeps it from attaching. As a result the value inflate returns is always the
        // layout's root and not the parent, which is what bind expects.
        View root = inflater.inflate(R.layout.fragment_gameplay, parent, false);
        // When attachToParent is true, parent must be non-null. With a null parent, addView is
        // called on null and throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching. If a required view is missing, the root is already in the
        // parent when the exception propagates.
        return bind(root);
    }

    /**
     * Works on any view tree, not only one produced by inflate. The root must be a RelativeLayout,
     * or the cast at the end throws ClassCastException. That cast runs only after all lookups have
     * passed.
     */
    @NonNull
    public static FragmentGameplayBinding bind(@NonNull View rootView) {
        // One variable holds the ID currently being looked up, so whichever lookup fails,
        // missingId receives exactly that ID. Lookups run top to bottom and the first missing view
        // ends the method. For example, if both camera_pan and gamePadView were absent, only
        // camera_pan would be reported.
        int id;

        id = R.id.GameSurfaceViewProgress;
        ProgressBar GameSurfaceViewProgress = ViewBindings.findChildViewById(rootView, id);
        // findChildViewById returns null when no view with this ID exists under the root. The
        // generic return is assigned straight to the declared type, so a view of the wrong class
        // would fail here with ClassCastException rather than reach the null check.
        if (GameSurfaceViewProgress == null) { throw missingId(rootView, id); }

        id = R.id.camera_pan;
        ImageButton cameraPan = ViewBindings.findChildViewById(rootView, id);
        if (cameraPan == null) { throw missingId(rootView, id); }

        id = R.id.gameMapView;
        GameMapView gameMapView = ViewBindings.findChildViewById(rootView, id);
        if (gameMapView == null) { throw missingId(rootView, id); }

        id = R.id.game_notification;
        TextView gameNotification = ViewBindings.findChildViewById(rootView, id);
        if (gameNotification == null) { throw missingId(rootView, id); }

        id = R.id.gamePadView;
        AnalogPadView gamePadView = ViewBindings.findChildViewById(rootView, id);
        if (gamePadView == null) { throw missingId(rootView, id); }

        id = R.id.gameplay_fragment_container_view;
        RelativeLayout gameplayFragmentContainerView = ViewBindings.findChildViewById(rootView, id);
        if (gameplayFragmentContainerView == null) { throw missingId(rootView, id); }

        id = R.id.jmeSurfaceView;
        JmeSurfaceView jmeSurfaceView = ViewBindings.findChildViewById(rootView, id);
        if (jmeSurfaceView == null) { throw missingId(rootView, id); }

        id = R.id.mission_success_notification;
        TextView missionSuccessNotification = ViewBindings.findChildViewById(rootView, id);
        if (missionSuccessNotification == null) { throw missingId(rootView, id); }

        id = R.id.player_armour_button;
        ArmourView playerArmourButton = ViewBindings.findChildViewById(rootView, id);
        if (playerArmourButton == null) { throw missingId(rootView, id); }

        id = R.id.player_health_bars;
        HealthBarMain playerHealthBars = ViewBindings.findChildViewById(rootView, id);
        if (playerHealthBars == null) { throw missingId(rootView, id); }

        id = R.id.player_jump_button;
        JumpButtonForTouch playerJumpButton = ViewBindings.findChildViewById(rootView, id);
        if (playerJumpButton == null) { throw missingId(rootView, id); }

        id = R.id.player_mount_button;
        ImageButton playerMountButton = ViewBindings.findChildViewById(rootView, id);
        if (playerMountButton == null) { throw missingId(rootView, id); }

        id = R.id.selectedWeaponItem;
        CardView selectedWeaponItem = ViewBindings.findChildViewById(rootView, id);
        if (selectedWeaponItem == null) { throw missingId(rootView, id); }

        id = R.id.selectedWeaponItemImage;
        ImageView selectedWeaponItemImage = ViewBindings.findChildViewById(rootView, id);
        if (selectedWeaponItemImage == null) { throw missingId(rootView, id); }

        id = R.id.selectedWeaponItemQuantity;
        TextView selectedWeaponItemQuantity = ViewBindings.findChildViewById(rootView, id);
        if (selectedWeaponItemQuantity == null) { throw missingId(rootView, id); }

        id = R.id.shockwave_special_shoot_button;
        WeaponShootImageButton shockwaveSpecialShootButton = ViewBindings.findChildViewById(rootView, id);
        if (shockwaveSpecialShootButton == null) { throw missingId(rootView, id); }

        id = R.id.shoot_buttons_container;
        RelativeLayout shootButtonsContainer = ViewBindings.findChildViewById(rootView, id);
        if (shootButtonsContainer == null) { throw missingId(rootView, id); }

        id = R.id.simple_shoot_button;
        WeaponShootImageButton simpleShootButton = ViewBindings.findChildViewById(rootView, id);
        if (simpleShootButton == null) { throw missingId(rootView, id); }

        id = R.id.splashScreen_image;
        ImageView splashScreenImage = ViewBindings.findChildViewById(rootView, id);
        if (splashScreenImage == null) { throw missingId(rootView, id); }

        id = R.id.vfx_throw_shoot_button;
        WeaponShootImageButton vfxThrowShootButton = ViewBindings.findChildViewById(rootView, id);
        if (vfxThrowShootButton == null) { throw missingId(rootView, id); }

        id = R.id.weapon_list_recycler_view;
        RecyclerView weaponListRecyclerView = ViewBindings.findChildViewById(rootView, id);
        if (weaponListRecyclerView == null) { throw missingId(rootView, id); }

        // Reached only when every lookup has returned a view, which is what lets the @NonNull
        // fields hold. The argument order here is the contract with the constructor's parameter
        // list.
        return new FragmentGameplayBinding((RelativeLayout) rootView, GameSurfaceViewProgress, cameraPan,
                gameMapView, gameNotification, gamePadView, gameplayFragmentContainerView, jmeSurfaceView,
                missionSuccessNotification, playerArmourButton, playerHealthBars, playerJumpButton,
                playerMountButton, selectedWeaponItem, selectedWeaponItemImage, selectedWeaponItemQuantity,
                shockwaveSpecialShootButton, shootButtonsContainer, simpleShootButton, splashScreenImage,
                vfxThrowShootButton, weaponListRecyclerView);
    }

    // Builds the exception reported when a required child view is absent from the layout
    private static NullPointerException missingId(View rootView, int id) {
        // getResourceName turns the int ID into its package:type/entry name for the message. It
        // throws Resources.NotFoundException if these resources do not know the ID.
        String resourceName = rootView.getResources().getResourceName(id);
        // The exception is returned rather than thrown, so each call site writes throw
        // missingId(...) and the compiler sees that control never continues past a failed null
        // check.
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
