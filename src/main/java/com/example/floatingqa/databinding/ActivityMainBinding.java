/*
 * Wraps the activity_main layout in a typed holder of three FrameLayouts, a TextView, an ImageView
 * and a BottomNavigationView under a LinearLayout root. inflate builds the tree and forwards its
 * root to bind, which may also be called on an existing tree of this layout. bind resolves the six
 * ids in a fixed order, stops at the first one not found and throws a NullPointerException with
 * that id's resource name.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Each public field is final and set once by the private constructor, so a holder's views never
 * change after bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adFooterBar;

  @NonNull
  public final TextView adFooterClose;

  @NonNull
  public final ImageView adFooterImage;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FrameLayout legacyContainer;

  @NonNull
  public final FrameLayout navHostFragment;

  /**
   * adFooterBar, legacyContainer and navHostFragment are all FrameLayouts, so the compiler cannot
   * catch a swap between them in the call from bind.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adFooterBar,
      @NonNull TextView adFooterClose, @NonNull ImageView adFooterImage,
      @NonNull BottomNavigationView bottomNav, @NonNull FrameLayout legacyContainer,
      @NonNull FrameLayout navHostFragment) {
    this.rootView = rootView;
    this.adFooterBar = adFooterBar;
    this.adFooterClose = adFooterClose;
    this.adFooterImage = adFooterImage;
    this.bottomNav = bottomNav;
    this.legacyContainer = legacyContainer;
    this.navHostFragment = navHostFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the result is the layout root; LayoutInflater would otherwise
    // return parent, which bind cannot use.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id it tried, so one
    // error path serves every lookup.
    missingId: {
      id = R.id.ad_footer_bar;
      FrameLayout adFooterBar = ViewBindings.findChildViewById(rootView, id);
      if (adFooterBar == null) {
        break missingId;
      }

      id = R.id.ad_footer_close;
      TextView adFooterClose = ViewBindings.findChildViewById(rootView, id);
      if (adFooterClose == null) {
        break missingId;
      }

      id = R.id.ad_footer_image;
      ImageView adFooterImage = ViewBindings.findChildViewById(rootView, id);
      if (adFooterImage == null) {
        break missingId;
      }

      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      // If legacy_container is missing, id is R.id.legacy_container at the break and the message
      // names it.
      id = R.id.legacy_container;
      FrameLayout legacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (legacyContainer == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FrameLayout navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, adFooterBar, adFooterClose,
          adFooterImage, bottomNav, legacyContainer, navHostFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
