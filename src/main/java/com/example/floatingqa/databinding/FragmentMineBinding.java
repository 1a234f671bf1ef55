/*
 * Binds the fragment_mine layout to typed, final references for its root LinearLayout and
 * twenty-nine child views, so callers avoid repeated findViewById lookups. Either inflate overload
 * creates the view tree and hands it to bind. bind looks up each required id in a fixed order and
 * builds the object through the private constructor, and it can also be called directly on a tree
 * inflated elsewhere. Binding is all-or-nothing: if any id is absent, bind throws and no instance
 * is created. The object only holds view references and keeps no other state.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Instances come only from bind, because the constructor is private, so every public field refers
 * to a view found under the same root.
 */
public final class FragmentMineBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to LinearLayout so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView appearancePanel;

  @NonNull
  public final MaterialButton btnApplyAppearance;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnMemberLogin;

  @NonNull
  public final MaterialButton btnMemberManage;

  /**
   * The declared type is what bind assigns from the lookup, so the view under this id must be a
   * TextView or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final TextView btnPrivacyPolicy;

  @NonNull
  public final MaterialButton btnRestoreBuiltin;

  @NonNull
  public final MaterialButton btnVideoGuide;

  @NonNull
  public final MaterialCardView cardAppearance;

  @NonNull
  public final MaterialCardView cardFeedback;

  @NonNull
  public final MaterialCardView cardMember;

  @NonNull
  public final MaterialCardView cardPermissions;

  @NonNull
  public final MaterialCardView cardShare;

  @NonNull
  public final LinearLayout containerBgColors;

  @NonNull
  public final TextView ivAppearanceChevron;

  @NonNull
  public final ShapeableImageView ivMemberAvatar;

  @NonNull
  public final LinearLayout llMemberLogged;

  @NonNull
  public final LinearLayout llMemberUnlogged;

  @NonNull
  public final MaterialCardView previewMini;

  @NonNull
  public final TextView previewMiniText;

  @NonNull
  public final SeekBar seekAlpha;

  @NonNull
  public final SeekBar seekFont;

  @NonNull
  public final TextView tvAlphaValue;

  @NonNull
  public final TextView tvDisclaimer;

  @NonNull
  public final TextView tvFontValue;

  @NonNull
  public final TextView tvFooter;

  @NonNull
  public final TextView tvMemberName;

  @NonNull
  public final TextView tvMemberOpenid;

  /**
   * Only stores its arguments, and the parameters follow the field order, so adding or removing a
   * view means changing this list and the call at the end of bind together.
   */
  private FragmentMineBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView appearancePanel, @NonNull MaterialButton btnApplyAppearance,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnMemberLogin, @NonNull MaterialButton btnMemberManage,
      @NonNull TextView btnPrivacyPolicy, @NonNull MaterialButton btnRestoreBuiltin,
      @NonNull MaterialButton btnVideoGuide, @NonNull MaterialCardView cardAppearance,
      @NonNull MaterialCardView cardFeedback, @NonNull MaterialCardView cardMember,
      @NonNull MaterialCardView cardPermissions, @NonNull MaterialCardView cardShare,
      @NonNull LinearLayout containerBgColors, @NonNull TextView ivAppearanceChevron,
      @NonNull ShapeableImageView ivMemberAvatar, @NonNull LinearLayout llMemberLogged,
      @NonNull LinearLayout llMemberUnlogged, @NonNull MaterialCardView previewMini,
      @NonNull TextView previewMiniText, @NonNull SeekBar seekAlpha, @NonNull SeekBar seekFont,
      @NonNull TextView tvAlphaValue, @NonNull TextView tvDisclaimer, @NonNull TextView tvFontValue,
      @NonNull TextView tvFooter, @NonNull TextView tvMemberName,
      @NonNull TextView tvMemberOpenid) {
    this.rootView = rootView;
    this.appearancePanel = appearancePanel;
    this.btnApplyAppearance = btnApplyAppearance;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnLogout = btnLogout;
    this.btnMemberLogin = btnMemberLogin;
    this.btnMemberManage = btnMemberManage;
    this.btnPrivacyPolicy = btnPrivacyPolicy;
    this.btnRestoreBuiltin = btnRestoreBuiltin;
    this.btnVideoGuide = btnVideoGuide;
    this.cardAppearance = cardAppearance;
    this.cardFeedback = cardFeedback;
    this.cardMember = cardMember;
    this.cardPermissions = cardPermissions;
    this.cardShare = cardShare;
    this.containerBgColors = containerBgColors;
    this.ivAppearanceChevron = ivAppearanceChevron;
    this.ivMemberAvatar = ivMemberAvatar;
    this.llMemberLogged = llMemberLogged;
    this.llMemberUnlogged = llMemberUnlogged;
    this.previewMini = previewMini;
    this.previewMiniText = previewMiniText;
    this.seekAlpha = seekAlpha;
    this.seekFont = seekFont;
    this.tvAlphaValue = tvAlphaValue;
    this.tvDisclaimer = tvDisclaimer;
    this.tvFontValue = tvFontValue;
    this.tvFooter = tvFooter;
    this.tvMemberName = tvMemberName;
    this.tvMemberOpenid = tvMemberOpenid;
  }

  /**
   * Returns the same LinearLayout on every call; the binding never inflates or replaces it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is attached nowhere and the inflater has no container from
   * which to build its LayoutParams; the caller must add it to a hierarchy.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches manually below; a non-null parent still lets the inflater
    // build LayoutParams of the parent's type from the root's layout attributes.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing id throws while the root is already attached to
    // parent.
    return bind(root);
  }

  /**
   * Walks the required ids in order and breaks out of the labeled block at the first null. For
   * example, if appearance_panel is found but btn_apply_appearance is not, id still holds
   * R.id.btn_apply_appearance at the break, and that name appears in the exception.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // id is assigned before every lookup so that, at any break, it names the view that was just
    // not found.
    int id;
    // The label and the String declared after the block share the name missingId; Java keeps
    // labels and variables in separate namespaces, so they do not clash.
    missingId: {
      id = R.id.appearance_panel;
      // findChildViewById searches the children of rootView and their subtrees, not rootView
      // itself, and it returns null if rootView is not a ViewGroup. The result type comes from the
      // assignment, so a view of another class under this id raises ClassCastException here.
      MaterialCardView appearancePanel = ViewBindings.findChildViewById(rootView, id);
      if (appearancePanel == null) {
        break missingId;
      }

      id = R.id.btn_apply_appearance;
      MaterialButton btnApplyAppearance = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyAppearance == null) {
        break missingId;
      }

      id = R.id.btn_check_update;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_member_login;
      MaterialButton btnMemberLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberLogin == null) {
        break missingId;
      }

      id = R.id.btn_member_manage;
      MaterialButton btnMemberManage = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberManage == null) {
        break missingId;
      }

      id = R.id.btn_privacy_policy;
      TextView btnPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.btn_restore_builtin;
      MaterialButton btnRestoreBuiltin = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreBuiltin == null) {
        break missingId;
      }

      id = R.id.btn_video_guide;
      MaterialButton btnVideoGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoGuide == null) {
        break missingId;
      }

      id = R.id.card_appearance;
      MaterialCardView cardAppearance = ViewBindings.findChildViewById(rootView, id);
      if (cardAppearance == null) {
        break missingId;
      }

      id = R.id.card_feedback;
      MaterialCardView cardFeedback = ViewBindings.findChildViewById(rootView, id);
      if (cardFeedback == null) {
        break missingId;
      }

      id = R.id.card_member;
      MaterialCardView cardMember = ViewBindings.findChildViewById(rootView, id);
      if (cardMember == null) {
        break missingId;
      }

      id = R.id.card_permissions;
      MaterialCardView cardPermissions = ViewBindings.findChildViewById(rootView, id);
      if (cardPermissions == null) {
        break missingId;
      }

      id = R.id.card_share;
      MaterialCardView cardShare = ViewBindings.findChildViewById(rootView, id);
      if (cardShare == null) {
        break missingId;
      }

      id = R.id.container_bg_colors;
      LinearLayout containerBgColors = ViewBindings.findChildViewById(rootView, id);
      if (containerBgColors == null) {
        break missingId;
      }

      id = R.id.iv_appearance_chevron;
      TextView ivAppearanceChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivAppearanceChevron == null) {
        break missingId;
      }

      id = R.id.iv_member_avatar;
      ShapeableImageView ivMemberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMemberAvatar == null) {
        break missingId;
      }

      id = R.id.ll_member_logged;
      LinearLayout llMemberLogged = ViewBindings.findChildViewById(rootView, id);
      if (llMemberLogged == null) {
        break missingId;
      }

      id = R.id.ll_member_unlogged;
      LinearLayout llMemberUnlogged = ViewBindings.findChildViewById(rootView, id);
      if (llMemberUnlogged == null) {
        break missingId;
      }

      id = R.id.preview_mini;
      MaterialCardView previewMini = ViewBindings.findChildViewById(rootView, id);
      if (previewMini == null) {
        break missingId;
      }

      id = R.id.preview_mini_text;
      TextView previewMiniText = ViewBindings.findChildViewById(rootView, id);
      if (previewMiniText == null) {
        break missingId;
      }

      // The lookup order matters only for reporting: when several ids are absent, only the first
      // one in this sequence is named.
      id = R.id.seek_alpha;
      SeekBar seekAlpha = ViewBindings.findChildViewById(rootView, id);
      if (seekAlpha == null) {
        break missingId;
      }

      id = R.id.seek_font;
      SeekBar seekFont = ViewBindings.findChildViewById(rootView, id);
      if (seekFont == null) {
        break missingId;
      }

      id = R.id.tv_alpha_value;
      TextView tvAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphaValue == null) {
        break missingId;
      }

      id = R.id.tv_disclaimer;
      TextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
        break missingId;
      }

      id = R.id.tv_font_value;
      TextView tvFontValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFontValue == null) {
        break missingId;
      }

      id = R.id.tv_footer;
      TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tv_member_name;
      TextView tvMemberName = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberName == null) {
        break missingId;
      }

      id = R.id.tv_member_openid;
      TextView tvMemberOpenid = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberOpenid == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a tree with another root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new FragmentMineBinding((LinearLayout) rootView, appearancePanel, btnApplyAppearance,
          btnCheckUpdate, btnLogout, btnMemberLogin, btnMemberManage, btnPrivacyPolicy,
          btnRestoreBuiltin, btnVideoGuide, cardAppearance, cardFeedback, cardMember,
          cardPermissions, cardShare, containerBgColors, ivAppearanceChevron, ivMemberAvatar,
          llMemberLogged, llMemberUnlogged, previewMini, previewMiniText, seekAlpha, seekFont,
          tvAlphaValue, tvDisclaimer, tvFontValue, tvFooter, tvMemberName, tvMemberOpenid);
    }
    // Reached only through a break, so id always holds an id that was not found; getResourceName
    // turns it into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
