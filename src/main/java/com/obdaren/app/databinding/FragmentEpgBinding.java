/*
 * Holds typed references to the fragment_epg layout: a LinearLayout root with a button, a text
 * view and three RecyclerViews. inflate creates the tree, and bind finds the five child views by
 * id in order. The binding is built only if every one is present; otherwise the first missing id
 * is reported in a NullPointerException.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentEpgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnVoltar;

  @NonNull
  public final RecyclerView epgCanaisRv;

  @NonNull
  public final TextView epgCanalNome;

  @NonNull
  public final RecyclerView epgCategoriasRv;

  @NonNull
  public final RecyclerView epgProgramasRv;

  /**
   * Private and called only by bind once every lookup has succeeded, so no field is ever null.
   */
  private FragmentEpgBinding(@NonNull LinearLayout rootView, @NonNull Button btnVoltar,
      @NonNull RecyclerView epgCanaisRv, @NonNull TextView epgCanalNome,
      @NonNull RecyclerView epgCategoriasRv, @NonNull RecyclerView epgProgramasRv) {
    this.rootView = rootView;
    this.btnVoltar = btnVoltar;
    this.epgCanaisRv = epgCanaisRv;
    this.epgCanalNome = epgCanalNome;
    this.epgCategoriasRv = epgCategoriasRv;
    this.epgProgramasRv = epgProgramasRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpgBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_epg, parent, false);
    // Setting attachToParent with a null parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpgBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // Lookups stop at the first miss: if btn_voltar is absent, id stays R.id.btn_voltar and none
      // of the four later ids is searched.
      id = R.id.btn_voltar;
      Button btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.epg_canais_rv;
      // Three of these lookups use RecyclerView; a view with one of those ids but another type
      // throws ClassCastException on assignment.
      RecyclerView epgCanaisRv = ViewBindings.findChildViewById(rootView, id);
      if (epgCanaisRv == null) {
        break missingId;
      }

      id = R.id.epg_canal_nome;
      TextView epgCanalNome = ViewBindings.findChildViewById(rootView, id);
      if (epgCanalNome == null) {
        break missingId;
      }

      id = R.id.epg_categorias_rv;
      RecyclerView epgCategoriasRv = ViewBindings.findChildViewById(rootView, id);
      if (epgCategoriasRv == null) {
        break missingId;
      }

      id = R.id.epg_programas_rv;
      RecyclerView epgProgramasRv = ViewBindings.findChildViewById(rootView, id);
      if (epgProgramasRv == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here; a root of a different type throws
      // ClassCastException.
      return new FragmentEpgBinding((LinearLayout) rootView, btnVoltar, epgCanaisRv, epgCanalNome,
          epgCategoriasRv, epgProgramasRv);
    }
    // Turns the id that failed into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
