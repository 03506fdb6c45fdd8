/*
 * Screen that creates a new profile or edits an existing one. criar packs an existing profile into
 * the fragment arguments, and onViewCreated reads them back to pick edit or create mode and
 * prefill the fields. It then loads avatars from repo.texugoApi and lets the user cycle through
 * them. salvar and excluir call the API inside lifecycleScope and then navigate back to the
 * profile list through MainActivity. avatarIndex points into avatares and is recomputed on each
 * reload, using avatarAtualId to reselect the profile's current avatar.
 */
package com.obdaren.app.ui.profiles

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obdaren.app.R
import com.obdaren.app.data.model.ApiAvatar
import com.obdaren.app.data.model.ApiProfile
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

/**
 * Tela de criar / editar perfil.
 */
class ProfileEditFragment : Fragment(), KeyHandler {

    /**
     * Casts activity on every access, so it fails if the fragment is detached or hosted by another
     * activity.
     */
    private val repo: AppRepository get() = (activity as MainActivity).repo
    /**
     * Null means create mode. It is also what decides whether salvar edits or creates.
     */
    private var editandoId: Int? = null
    private var avatarIndex = 0
    private var avatares = listOf<ApiAvatar>()
    private var avatarAtualId: String? = null

    companion object {
        /**
         * Without a profile the bundle is empty, so onViewCreated reads profile_id as 0 and opens
         * in create mode.
         */
        fun criar(perfil: ApiProfile? = null): ProfileEditFragment {
            val f = ProfileEditFragment()
            val args = Bundle()
            if (perfil != null) {
                args.putInt("profile_id", perfil.id)
                args.putString("nome", perfil.name)
                args.putString("avatar_id", perfil.avatarId)
                args.putBoolean("is_kids", perfil.isKids)
            }
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 0 is both the default for a missing key and the create-mode marker, so a profile whose
        // id is 0 would open as new.
        editandoId = arguments?.getInt("profile_id", 0)?.takeIf { it != 0 }

        val titulo = view.findViewById<TextView>(R.id.edit_titulo)
        val btnExcluir = view.findViewById<Button>(R.id.edit_btn_excluir)
        val chkKids = view.findViewById<CheckBox>(R.id.edit_kids)

        if (editandoId != null) {
            titulo.text = "Editar Perfil"
            btnExcluir.visibility = View.VISIBLE
            // Valores atuais do perfil (o PIN não vem do painel: vazio mantém o atual)
            view.findViewById<EditText>(R.id.edit_nome).setText(arguments?.getString("nome"))
            // Comparing to true turns a missing bundle or key into false.
            chkKids.isChecked = arguments?.getBoolean("is_kids") == true
            avatarAtualId = arguments?.getString("avatar_id")
        } else {
            titulo.text = "Novo Perfil"
        }

        // Navegação de avatares via botões
        view.findViewById<Button>(R.id.btn_avatar_prev).setOnClickListener {
            if (avatares.isNotEmpty()) {
                // Adding the size before the modulo keeps the index non-negative. At index 0 with
                // 5 avatars, (0 - 1 + 5) % 5 = 4 wraps to the last one.
                avatarIndex = (avatarIndex - 1 + avatares.size) % avatares.size
                mostrarAvatar()
            }
        }

        view.findViewById<Button>(R.id.btn_avatar_next).setOnClickListener {
            if (avatares.isNotEmpty()) {
                avatarIndex = (avatarIndex + 1) % avatares.size
                mostrarAvatar()
            }
        }

        // Toque no container do avatar também avança
        view.findViewById<View>(R.id.avatar_container)?.setOnClickListener {
            if (avatares.isNotEmpty()) {
                avatarIndex = (avatarIndex + 1) % avatares.size
                mostrarAvatar()
            }
        }

        // The avatar list depends on the kids flag, so toggling it reloads the list and resolves
        // the index again.
        chkKids.setOnCheckedChangeListener { _, _ ->
            carregarAvatares()
        }

        view.findViewById<Button>(R.id.edit_btn_salvar).setOnClickListener { salvar() }
        btnExcluir.setOnClickListener { excluir() }

        carregarAvatares()
        view.findViewById<EditText>(R.id.edit_nome).requestFocus()
    }

    private fun carregarAvatares() {
        // Reads the checkbox at call time, so the request matches the current toggle state.
        val isKids = view?.findViewById<CheckBox>(R.id.edit_kids)?.isChecked == true
        lifecycleScope.launch {
            try {
                avatares = repo.texugoApi.listarAvatares(isKids)
                // indexOfFirst gives -1 when the current avatar is not in the new list, or in
                // create mode. coerceAtLeast(0) then falls back to the first avatar.
                avatarIndex = avatares.indexOfFirst { it.id == avatarAtualId }.coerceAtLeast(0)
                mostrarAvatar()
            } catch (e: Exception) { }
        }
    }

    private fun mostrarAvatar() {
        val avatarView = view?.findViewById<ImageView>(R.id.edit_avatar) ?: return
        val av = avatares.getOrNull(avatarIndex) ?: return
        try {
            // The image comes from a bundled asset named after the avatar id. use closes the
            // stream after decoding.
            val bitmap = requireContext().assets.open("avatars/avatar_${av.id}.png").use { BitmapFactory.decodeStream(it) }
            avatarView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            // If the asset can't be opened or read, a solid background color is shown.
            avatarView.setBackgroundColor(0xFFFF3344.toInt())
        }
    }

    private fun salvar() {
        val nome = view?.findViewById<EditText>(R.id.edit_nome)?.text?.toString()?.trim() ?: ""
        val pin = view?.findViewById<EditText>(R.id.edit_pin)?.text?.toString()?.trim()
        val isKids = view?.findViewById<CheckBox>(R.id.edit_kids)?.isChecked == true

        if (nome.isEmpty()) {
            Toast.makeText(context, "Digite um nome", Toast.LENGTH_SHORT).show()
            return
        }

        // If no avatars have loaded, this fixed id is used instead.
        val avatarId = avatares.getOrNull(avatarIndex)?.id ?: "std_1"

        lifecycleScope.launch {
            try {
                val salvo = if (editandoId != null) {
                    // filterValues drops empty entries. The name is never empty at this point, so
                    // only a blank pin or an empty avatar id can be dropped. With pin "", the map
                    // sent has no pin key.
                    repo.texugoApi.editarPerfil(editandoId!!, mapOf(
                        "name" to nome, "avatar_id" to avatarId,
                        "is_kids" to if (isKids) "1" else "0",
                        "pin" to (pin ?: "")
                    ).filterValues { it.isNotEmpty() }) // PIN vazio: o painel mantém o atual
                } else {
                    // In create mode the pin is passed as entered, possibly empty. Only the
                    // success flag of the response is used.
                    repo.texugoApi.criarPerfil(nome, avatarId, isKids, pin).success
                }
                Toast.makeText(context, if (salvo) "Perfil salvo!" else "Erro ao salvar", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Erro ao salvar", Toast.LENGTH_SHORT).show()
            }
            (activity as? MainActivity)?.irParaPerfis()
        }
    }

    private fun excluir() {
        val id = editandoId ?: return
        lifecycleScope.launch {
            // A false result shows an error toast, and the screen then returns to the profile list
            // either way.
            if (!repo.texugoApi.excluirPerfil(id)) Toast.makeText(context, "Erro ao excluir", Toast.LENGTH_SHORT).show()
            (activity as? MainActivity)?.irParaPerfis()
        }
    }

    override fun onTvKeyDown(keyCode: Int): Boolean {
        // Back pops this fragment. Other keys return false so the caller can handle them.
        if (TvKeys.isBack(keyCode)) { parentFragmentManager.popBackStack(); return true }
        return false
    }
}
