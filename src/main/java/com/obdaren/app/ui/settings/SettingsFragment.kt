/*
 * Builds the settings screen of a TV app. On view creation it fills labels from the activity's
 * repository and wires each button. Some buttons change repository state: the adult PIN, kids
 * mode, list sync and logout. Others flip the "force_software" and "use_ts" flags in the "obdaren"
 * shared preferences, and each button label is redrawn right after its change. The fragment also
 * handles the remote's back key through KeyHandler, popping itself off the back stack.
 */
package com.obdaren.app.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.obdaren.app.R
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.common.PinDialog
import com.obdaren.app.util.setDebouncedClickListener
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

class SettingsFragment : Fragment(), KeyHandler {

    /**
     * The getter re-reads the repository on every access. It throws when the fragment has no
     * activity or the activity is not a MainActivity.
     */
    private val repo get() = (activity as MainActivity).repo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val logo = view.findViewById<ImageView>(R.id.settings_logo)
        // With an empty logoApp the logo keeps its layout visibility. Otherwise Coil loads the
        // image asynchronously into the ImageView.
        if (repo.logoApp.isNotEmpty()) {
            logo.visibility = View.VISIBLE
            Coil.imageLoader(logo.context)
                .enqueue(ImageRequest.Builder(logo.context).data(repo.logoApp).target(logo).build())
        }

        view.findViewById<TextView>(R.id.settings_app_nome).text = repo.nomeApp

        // Mostra o nome do usuário, ou "Usuário" quando vazio
        val usuario = view.findViewById<TextView>(R.id.settings_usuario)
        val nomeUsuario = repo.usuárioCanais
        usuario.text = if (nomeUsuario.isEmpty()) "Usuário" else nomeUsuario

        view.findViewById<TextView>(R.id.settings_status).text = "Status: ${repo.statusAtivação}"
        view.findViewById<TextView>(R.id.settings_uid).text = "ID: ${repo.deviceUID}"
        view.findViewById<TextView>(R.id.settings_versao).text = "${repo.nomeApp} v1.0.0"

        // A null perfilAtualId is shown as "Nenhum".
        view.findViewById<TextView>(R.id.settings_perfil).text =
            "Perfil: ${repo.perfilAtualId ?: "Nenhum"}"

        val suporte = view.findViewById<TextView>(R.id.settings_suporte)
        if (repo.telefoneSuporte.isNotEmpty()) {
            suporte.visibility = View.VISIBLE
            suporte.text = "Suporte: ${repo.telefoneSuporte}"
        }

        // The view is passed explicitly here. Later calls from click callbacks use the default,
        // which is the fragment's current view.
        atualizarPinStatus(view)
        atualizarKidsStatus(view)

        view.findViewById<View>(R.id.btn_trocar_perfil).setDebouncedClickListener {
            (activity as? MainActivity)?.irParaPerfis()
        }
        view.findViewById<View>(R.id.btn_recarregar).setDebouncedClickListener {
            Toast.makeText(requireContext(), "Recarregando listas...", Toast.LENGTH_SHORT).show()
            // The coroutine runs in the fragment's lifecycleScope. isAdded is checked before
            // requireContext, which throws once the fragment is detached. Both the success toast
            // and the error toast are skipped if the fragment is gone.
            lifecycleScope.launch {
                try {
                    repo.sincronizarListas()
                    if (isAdded) Toast.makeText(requireContext(), "Listas atualizadas!", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    if (isAdded) Toast.makeText(requireContext(), "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Each flag is read from storage again on every click, so the label always reflects the
        // stored value. apply() writes to disk asynchronously.
        val prefs = requireContext().getSharedPreferences("obdaren", android.content.Context.MODE_PRIVATE)
        val btnCompat = view.findViewById<android.widget.Button>(R.id.btn_compat)
        // The local helpers capture their button and the prefs instance, so they can only be
        // called from within this method.
        fun atualizarCompat() {
            val sw = prefs.getBoolean("force_software", false)
            btnCompat.text = if (sw) "Decodificação: SOFTWARE (FFmpeg)" else "Decodificação: HARDWARE (recomendado)"
        }
        atualizarCompat()
        btnCompat.setOnClickListener {
            // Each click inverts the stored flag. If it is unset, it reads as false and is stored
            // as true, and the label switches to SOFTWARE.
            val sw = !prefs.getBoolean("force_software", false)
            prefs.edit().putBoolean("force_software", sw).apply()
            atualizarCompat()
            Toast.makeText(context, "Reinicie o player para aplicar", Toast.LENGTH_SHORT).show()
        }

        // PIN parental adulto (definir/remover)
        view.findViewById<View>(R.id.btn_pin_adulto).setDebouncedClickListener {
            if (repo.pinAdulto.isEmpty()) {
                // A PIN shorter than 4 digits is dropped silently, and the PIN stays unset.
                PinDialog.mostrar(requireContext(), "Definir PIN adulto (4+ dígitos)") { pin ->
                    if (pin.length >= 4) { repo.pinAdulto = pin; atualizarPinStatus() }
                }
            } else {
                // Removal requires an exact match with the current PIN. A wrong entry changes
                // nothing and shows no message.
                PinDialog.mostrar(requireContext(), "Digite o PIN atual para remover") { pin ->
                    if (pin == repo.pinAdulto) { repo.pinAdulto = ""; atualizarPinStatus() }
                }
            }
        }

        // Modo Kids do perfil atual
        view.findViewById<View>(R.id.btn_modo_kids).setDebouncedClickListener {
            // The flag belongs to the current profile in the repository. The label is refreshed
            // straight from the stored value.
            repo.perfilAtualÉKids = !repo.perfilAtualÉKids
            atualizarKidsStatus()
        }

        // Formato do stream: HLS (m3u8) ou TS (direto)
        val btnFormat = view.findViewById<android.widget.Button>(R.id.btn_stream_format)
        fun atualizarFormat() {
            val ts = prefs.getBoolean("use_ts", false)
            btnFormat.text = if (ts) "Stream: TS (fluxo direto)" else "Stream: HLS (padrão)"
        }
        atualizarFormat()
        btnFormat.setOnClickListener {
            val ts = !prefs.getBoolean("use_ts", false)
            prefs.edit().putBoolean("use_ts", ts).apply()
            atualizarFormat()
        }

        view.findViewById<View>(R.id.btn_sair).setDebouncedClickListener {
            // The repository logout runs first, then the app navigates to activation, but only if
            // the activity is still a MainActivity.
            repo.logout()
            (activity as? MainActivity)?.irParaAtivação()
        }

        // Gives the remote's D-pad a starting point on the first button.
        view.findViewById<android.widget.Button>(R.id.btn_trocar_perfil).requestFocus()
    }

    /**
     * When the fragment has no view, the default v is null and nothing is updated.
     */
    private fun atualizarPinStatus(v: View? = view) {
        v?.findViewById<android.widget.Button>(R.id.btn_pin_adulto)?.text =
            if (repo.pinAdulto.isNotEmpty()) "🔒 PIN adulto: ATIVO (remover)" else "🔓 PIN adulto: definir"
    }

    private fun atualizarKidsStatus(v: View? = view) {
        v?.findViewById<android.widget.Button>(R.id.btn_modo_kids)?.text =
            if (repo.perfilAtualÉKids) "👶 Modo Kids: ATIVO" else "👶 Modo Kids: desativado"
    }

    override fun onTvKeyDown(keyCode: Int): Boolean {
        // Only back is consumed. Every other key returns false so the caller can handle it.
        if (TvKeys.isBack(keyCode)) { parentFragmentManager.popBackStack(); return true }
        return false
    }
}
