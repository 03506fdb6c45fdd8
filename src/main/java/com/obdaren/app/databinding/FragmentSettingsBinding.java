/*
 * Binds the fragment_settings layout, whose root is a ScrollView, to fifteen typed, non-null
 * references: seven buttons, seven text views and one image view. Callers obtain an instance
 * through one of the inflate overloads or, for an already inflated tree, through bind directly.
 * All three paths end in bind, which either finds every child or throws. The references are final,
 * so the binding stays tied to the tree it was created from.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; declared as ScrollView so callers get the concrete root
   * type without casting.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCompat;

  @NonNull
  public final Button btnModoKids;

  @NonNull
  public final Button btnPinAdulto;

  @NonNull
  public final Button btnRecarregar;

  @NonNull
  public final Button btnSair;

  @NonNull
  public final Button btnStreamFormat;

  @NonNull
  public final Button btnTrocarPerfil;

  @NonNull
  public final TextView settingsAppNome;

  @NonNull
  public final ImageView settingsLogo;

  @NonNull
  public final TextView settingsPerfil;

  @NonNull
  public final TextView settingsStatus;

  @NonNull
  public final TextView settingsSuporte;

  @NonNull
  public final TextView settingsUid;

  @NonNull
  public final TextView settingsUsuario;

  @NonNull
  public final TextView settingsVersao;

  /**
   * Reached only from bind once every child has been found, which is what makes the NonNull
   * annotations hold.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnCompat,
      @NonNull Button btnModoKids, @NonNull Button btnPinAdulto, @NonNull Button btnRecarregar,
      @NonNull Button btnSair, @NonNull Button btnStreamFormat, @NonNull Button btnTrocarPerfil,
      @NonNull TextView settingsAppNome, @NonNull ImageView settingsLogo,
      @NonNull TextView settingsPerfil, @NonNull TextView settingsStatus,
      @NonNull TextView settingsSuporte, @NonNull TextView settingsUid,
      @NonNull TextView settingsUsuario, @NonNull TextView settingsVersao) {
    this.rootView = rootView;
    this.btnCompat = btnCompat;
    this.btnModoKids = btnModoKids;
    this.btnPinAdulto = btnPinAdulto;
    this.btnRecarregar = btnRecarregar;
    this.btnSair = btnSair;
    this.btnStreamFormat = btnStreamFormat;
    this.btnTrocarPerfil = btnTrocarPerfil;
    this.settingsAppNome = settingsAppNome;
    this.settingsLogo = settingsLogo;
    this.settingsPerfil = settingsPerfil;
    this.settingsStatus = settingsStatus;
    this.settingsSuporte = settingsSuporte;
    this.settingsUid = settingsUid;
    this.settingsUsuario = settingsUsuario;
    this.settingsVersao = settingsVersao;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a container; the root then receives no layout parameters from
    // a parent, so its layout_ attributes have no effect.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater build layout parameters
    // for the ScrollView root yet still return that root rather than the parent, which is what
    // bind expects.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // A null parent combined with attachToParent set to true fails here, since addView is called
    // on parent without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires all fifteen IDs to be present among the root's descendants; a partly matching tree
   * yields no binding at all.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, buttons first and then the text and image views; each one
    // records its ID in id before searching, so when one returns null the break leaves id pointing
    // at exactly the view that was missing.
    missingId: {
      id = R.id.btn_compat;
      Button btnCompat = ViewBindings.findChildViewById(rootView, id);
      if (btnCompat == null) {
        break missingId;
      }

      id = R.id.btn_modo_kids;
      Button btnModoKids = ViewBindings.findChildViewById(rootView, id);
      if (btnModoKids == null) {
        break missingId;
      }

      id = R.id.btn_pin_adulto;
      Button btnPinAdulto = ViewBindings.findChildViewById(rootView, id);
      if (btnPinAdulto == null) {
        break missingId;
      }

      id = R.id.btn_recarregar;
      Button btnRecarregar = ViewBindings.findChildViewById(rootView, id);
      if (btnRecarregar == null) {
        break missingId;
      }

      id = R.id.btn_sair;
      Button btnSair = ViewBindings.findChildViewById(rootView, id);
      if (btnSair == null) {
        break missingId;
      }

      id = R.id.btn_stream_format;
      Button btnStreamFormat = ViewBindings.findChildViewById(rootView, id);
      if (btnStreamFormat == null) {
        break missingId;
      }

      id = R.id.btn_trocar_perfil;
      Button btnTrocarPerfil = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarPerfil == null) {
        break missingId;
      }

      id = R.id.settings_app_nome;
      TextView settingsAppNome = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppNome == null) {
        break missingId;
      }

      id = R.id.settings_logo;
      ImageView settingsLogo = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogo == null) {
        break missingId;
      }

      id = R.id.settings_perfil;
      TextView settingsPerfil = ViewBindings.findChildViewById(rootView, id);
      if (settingsPerfil == null) {
        break missingId;
      }

      id = R.id.settings_status;
      TextView settingsStatus = ViewBindings.findChildViewById(rootView, id);
      if (settingsStatus == null) {
        break missingId;
      }

      id = R.id.settings_suporte;
      TextView settingsSuporte = ViewBindings.findChildViewById(rootView, id);
      if (settingsSuporte == null) {
        break missingId;
      }

      id = R.id.settings_uid;
      TextView settingsUid = ViewBindings.findChildViewById(rootView, id);
      if (settingsUid == null) {
        break missingId;
      }

      id = R.id.settings_usuario;
      TextView settingsUsuario = ViewBindings.findChildViewById(rootView, id);
      if (settingsUsuario == null) {
        break missingId;
      }

      id = R.id.settings_versao;
      TextView settingsVersao = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersao == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all lookups succeed, so a root of another type
      // shows up as ClassCastException instead of a missing-ID message.
      return new FragmentSettingsBinding((ScrollView) rootView, btnCompat, btnModoKids,
          btnPinAdulto, btnRecarregar, btnSair, btnStreamFormat, btnTrocarPerfil, settingsAppNome,
          settingsLogo, settingsPerfil, settingsStatus, settingsSuporte, settingsUid,
          settingsUsuario, settingsVersao);
    }
    // Produces a readable name for the error; if btn_sair and settings_uid were both absent, the
    // search would stop at btn_sair, and the message would name only that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
