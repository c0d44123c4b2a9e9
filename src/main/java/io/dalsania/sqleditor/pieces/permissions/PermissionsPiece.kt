/*
 * Inflates the permissions layout into the container and wires its button to request external
 * storage write access. The request uses Settings.permissionRequestCode so the activity can match
 * the result.
 */
package io.dalsania.sqleditor.pieces.permissions

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.picker.Piece
import org.jetbrains.anko.sdk27.coroutines.onClick

class PermissionsPiece(context: Context, container: ViewGroup) : Piece(context)
{

    init
    {
        inflateView(R.layout.piece_permissions, container)

        val button: Button = view.findViewById(R.id.piece_permissions_button)
        button.onClick {
            // context must be an Activity; any other Context makes this cast throw when the button
            // is tapped.
            ActivityCompat.requestPermissions(context as Activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Settings.permissionRequestCode)
        }

    }

}
