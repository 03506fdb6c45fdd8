/*
 * Holds typed references to the fragment_grid_page layout: a LinearLayout root with three buttons,
 * two RecyclerViews, a title and an EditText. inflate builds the tree, and bind looks up the seven
 * child views by id in a fixed order. It constructs the binding only when all are present and
 * otherwise throws a NullPointerException naming the first id not found.
 */
package com.obdaren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaren.app.R;

public final class FragmentGridPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAz;

  @NonNull
  public final Button btnRecentes;

  @NonNull
  public final Button btnVoltar;

  @NonNull
  public final RecyclerView categoriasBar;

  @NonNull
  public final RecyclerView contentGrid;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final EditText searchInput;

  /**
   * Only bind reaches this, after every view was found, so each final field is non-null.
   */
  private FragmentGridPageBinding(@NonNull LinearLayout rootView, @NonNull Button btnAz,
      @NonNull Button btnRecentes, @NonNull Button btnVoltar,
      @NonNull RecyclerView categoriasBar, @NonNull RecyclerView contentGrid,
      @NonNull TextView pageTitle, @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.btnAz = btnAz;
    this.btnRecentes = btnRecentes;
    this.btnVoltar = btnVoltar;
    this.categoriasBar = categoriasBar;
    this.contentGrid = contentGrid;
    this.pageTitle = pageTitle;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGridPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither given a container's layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGridPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach here; parent only supplies layout params, and addView
    // does the actual attaching.
    View root = inflater.inflate(R.layout.fragment_grid_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only finds views and never inflates, so the caller must supply a tree that already contains
   * all seven ids.
   */
  @NonNull
  public static FragmentGridPageBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.btn_az;
      Button btnAz = ViewBindings.findChildViewById(rootView, id);
      if (btnAz == null) {
        break missingId;
      }

      id = R.id.btn_recentes;
      Button btnRecentes = ViewBindings.findChildViewById(rootView, id);
      if (btnRecentes == null) {
        break missingId;
      }

      // btn_voltar is also looked up by FragmentEpgBinding; each binding searches only under its
      // own rootView, so the id resolves to that tree's view.
      id = R.id.btn_voltar;
      Button btnVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltar == null) {
        break missingId;
      }

      id = R.id.categorias_bar;
      RecyclerView categoriasBar = ViewBindings.findChildViewById(rootView, id);
      if (categoriasBar == null) {
        break missingId;
      }

      id = R.id.content_grid;
      RecyclerView contentGrid = ViewBindings.findChildViewById(rootView, id);
      if (contentGrid == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.search_input;
      // This is the last lookup. If only search_input is missing, the six earlier views are found,
      // id is R.id.search_input at the break, and that name is reported.
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      return new FragmentGridPageBinding((LinearLayout) rootView, btnAz, btnRecentes, btnVoltar,
          categoriasBar, contentGrid, pageTitle, searchInput);
    }
    // Runs only after a break, so id here is always the id of a lookup that was actually
    // attempted.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
