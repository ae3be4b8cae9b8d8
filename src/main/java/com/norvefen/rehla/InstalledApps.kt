package com.norvefen.rehla

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Détection des apps installées : on énumère les activités lanceur
 * via le PackageManager, puis on lance ou mémorise l'app choisie par slot.
 */
object InstalledApps {

    /** Apps lançables (avec écran principal), hors la nôtre, triées par nom. */
    fun list(ctx: Context): List<InstalledApp> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        val found: List<ResolveInfo> = pm.queryIntentActivities(intent, 0)
        return found.mapNotNull { ri ->
            val label = ri.loadLabel(pm)?.toString()?.trim().orEmpty()
            val pkg = ri.activityInfo?.packageName.orEmpty()
            val act = ri.activityInfo?.name
            // Entries without a label or package, and this app itself, are dropped.
            if (label.isBlank() || pkg.isBlank() || pkg == ctx.packageName) null
            else InstalledApp(label, pkg, act)
        }
            .distinctBy { it.packageName + "/" + it.activityName }
            .sortedBy { it.label.lowercase() }
    }

    /** Libellé d'une app déjà choisie (ou l'état "non définie"). */
    fun label(ctx: Context, slot: AppSlot): String {
        val pkg = Store.appPackage(ctx, slot)
        if (pkg.isBlank()) {
            return ctx.getString(if (slot == AppSlot.MAPS) R.string.maps_not_set else R.string.media_not_set)
        }
        val act = Store.appActivity(ctx, slot)
        // A blank stored activity matches the first listed entry of that package; otherwise
        // package and activity must both match.
        list(ctx).firstOrNull { it.packageName == pkg && (act.isBlank() || it.activityName == act) }
            ?.let { return it.label }
        // If the app no longer has a launcher entry, fall back to its application label, or to the
        // package name when that lookup fails.
        return runCatching {
            ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
    }

    /** Lance l'app choisie. False si rien à lancer ou si le lancement échoue. */
    fun launch(ctx: Context, slot: AppSlot): Boolean {
        val pkg = Store.appPackage(ctx, slot)
        if (pkg.isBlank()) return false
        val act = Store.appActivity(ctx, slot)

        // A package with no launch intent gives null, which start reports as false.
        val intent = when {
            // Activité ciblée si connue, sinon l'intent de lancement du package
            act.isNotBlank() -> Intent().setClassName(pkg, act).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            else -> ctx.packageManager.getLaunchIntentForPackage(pkg)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return start(ctx, intent)
    }

    /**
     * Ouvre les coordonnées dans l'application de cartes choisie.
     *
     * On tente d'abord une requête `geo:` ciblée sur le package choisi via
     * `setPackage`, sinon un lancement classique de cette app. En dernier
     * recours, on ouvre le lien Google Maps dans le navigateur.
     */
    fun openPlace(ctx: Context, lat: Double, lon: Double): Boolean {
        val pkg = Store.appPackage(ctx, AppSlot.MAPS)
        if (pkg.isNotBlank()) {
            val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon")).apply {
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If the chosen app cannot take the geo request, open it without coordinates before
            // falling back to the browser.
            if (start(ctx, geo)) return true
            if (launch(ctx, AppSlot.MAPS)) return true
        }
        val web = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://maps.google.com/?q=$lat,$lon")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(ctx, web)
    }

    /** Sélecteur simple de l'app à enregistrer pour [slot]. */
    fun pick(activity: AppCompatActivity, slot: AppSlot, onPicked: () -> Unit) {
        val apps = list(activity)
        if (apps.isEmpty()) {
            Toast.makeText(activity, R.string.media_pick_empty, Toast.LENGTH_LONG).show()
            return
        }
        val title = if (slot == AppSlot.MAPS) R.string.maps_pick_title else R.string.media_pick_title
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(apps.map { it.label }.toTypedArray()) { _, which ->
                val chosen = apps[which]
                // A null activity is saved as empty, so launch later uses the package's own launch
                // intent.
                Store.setApp(activity, slot, chosen.packageName, chosen.activityName.orEmpty())
                Toast.makeText(activity, activity.getString(R.string.media_saved, chosen.label), Toast.LENGTH_SHORT).show()
                onPicked()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A null intent or any exception from startActivity, such as no matching activity, yields
     * false instead of propagating.
     */
    private fun start(ctx: Context, intent: Intent?): Boolean =
        try { intent?.let { ctx.startActivity(it); true } ?: false } catch (_: Exception) { false }
}
