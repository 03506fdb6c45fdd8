/*
 * Wraps the view tree of R.layout.fragment_home in an object that holds the root LinearLayout and
 * fifteen child views found by id. Both inflate overloads end in bind, which looks up every
 * required id under the root and then either passes all of them to the private constructor or
 * throws. The constructor is private and bind throws on the first missing view, so any instance
 * has every field set. The fields are final, so the references never change after construction.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; it is the same view bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clockText;

  @NonNull
  public final LinearLayout contentRows;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView heroBadge;

  @NonNull
  public final TextView heroDesc;

  @NonNull
  public final ImageView heroImage;

  @NonNull
  public final FrameLayout heroSection;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final ImageView navAvatar;

  @NonNull
  public final FrameLayout navAvatarContainer;

  @NonNull
  public final LinearLayout navItems;

  @NonNull
  public final ImageView navLogo;

  @NonNull
  public final TextView navNome;

  @NonNull
  public final TextView navSettingsBtn;

  /**
   * Private, so bind is the only way to build an instance; by the time this runs, every argument
   * has already been checked for null.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView clockText,
      @NonNull LinearLayout contentRows, @NonNull TextView dateText,
      @NonNull TextView heroBadge, @NonNull TextView heroDesc, @NonNull ImageView heroImage,
      @NonNull FrameLayout heroSection, @NonNull TextView heroTitle,
      @NonNull ScrollView homeScroll, @NonNull ImageView navAvatar,
      @NonNull FrameLayout navAvatarContainer, @NonNull LinearLayout navItems,
      @NonNull ImageView navLogo, @NonNull TextView navNome, @NonNull TextView navSettingsBtn) {
    this.rootView = rootView;
    this.clockText = clockText;
    this.contentRows = contentRows;
    this.dateText = dateText;
    this.heroBadge = heroBadge;
    this.heroDesc = heroDesc;
    this.heroImage = heroImage;
    this.heroSection = heroSection;
    this.heroTitle = heroTitle;
    this.homeScroll = homeScroll;
    this.navAvatar = navAvatar;
    this.navAvatarContainer = navAvatarContainer;
    this.navItems = navItems;
    this.navLogo = navLogo;
    this.navNome = navNome;
    this.navSettingsBtn = navSettingsBtn;
  }

  /**
   * Narrows the View return type declared by ViewBinding to LinearLayout, matching the cast done
   * in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false), so the root is neither attached anywhere nor given
   * layout params from a container.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing parent still lets it build layout params
    // for the root, and attaching is done separately below so that bind receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a view is missing the root may already be inside parent
    // when the exception is thrown.
    return bind(root);
  }

  /**
   * Checks fifteen ids in a fixed order. A null result breaks out of the labelled block while id
   * still holds that id. For example, if both hero_title and nav_logo are absent, hero_title is
   * checked first and is the one named in the exception.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.clock_text;
      TextView clockText = ViewBindings.findChildViewById(rootView, id);
      if (clockText == null) {
        break missingId;
      }

      id = R.id.content_rows;
      LinearLayout contentRows = ViewBindings.findChildViewById(rootView, id);
      if (contentRows == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.hero_badge;
      TextView heroBadge = ViewBindings.findChildViewById(rootView, id);
      if (heroBadge == null) {
        break missingId;
      }

      id = R.id.hero_desc;
      TextView heroDesc = ViewBindings.findChildViewById(rootView, id);
      if (heroDesc == null) {
        break missingId;
      }

      id = R.id.hero_image;
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.hero_section;
      FrameLayout heroSection = ViewBindings.findChildViewById(rootView, id);
      if (heroSection == null) {
        break missingId;
      }

      id = R.id.hero_title;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.home_scroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.nav_avatar;
      ImageView navAvatar = ViewBindings.findChildViewById(rootView, id);
      if (navAvatar == null) {
        break missingId;
      }

      id = R.id.nav_avatar_container;
      FrameLayout navAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (navAvatarContainer == null) {
        break missingId;
      }

      id = R.id.nav_items;
      LinearLayout navItems = ViewBindings.findChildViewById(rootView, id);
      if (navItems == null) {
        break missingId;
      }

      id = R.id.nav_logo;
      ImageView navLogo = ViewBindings.findChildViewById(rootView, id);
      if (navLogo == null) {
        break missingId;
      }

      id = R.id.nav_nome;
      TextView navNome = ViewBindings.findChildViewById(rootView, id);
      if (navNome == null) {
        break missingId;
      }

      id = R.id.nav_settings_btn;
      TextView navSettingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsBtn == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; any other root type throws ClassCastException
      // here, after all the lookups have succeeded.
      return new FragmentHomeBinding((LinearLayout) rootView, clockText, contentRows, dateText,
          heroBadge, heroDesc, heroImage, heroSection, heroTitle, homeScroll, navAvatar,
          navAvatarContainer, navItems, navLogo, navNome, navSettingsBtn);
    }
    // Reached only through a break. getResourceName yields the full name in package:type/entry
    // form, which goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
