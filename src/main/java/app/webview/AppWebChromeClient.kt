/*
 * Connects the page's requests for location, camera, microphone and file uploads to Android. Each
 * callback either answers the page at once or parks the pending callback in the activity
 * (permissionCallback, permissionOrigin, fileCallback, photoPath) and starts a system request. The
 * activity then completes the parked callback when its permission or activity result arrives.
 */
package app.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.tuqr.store.MainActivity

import java.io.File
import java.io.IOException

class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        Log.d("WebView", "Solicitando permiso de geolocalización para: " + origin)

        // Verificar si ya tenemos permisos de localización
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Guardar el callback y el origen para usarlo después
            activity.permissionCallback = callback
            // The prompt is answered here only when both location permissions are missing; a
            // second prompt before the result overwrites the saved pair.
            activity.permissionOrigin = origin

            // Solicitar permisos de localización
            Log.d("MainActivity", "Solicitando permisos de localización al usuario")
            // Request code 1002 must match the one the activity checks in its permission result;
            // until then the WebView waits on the stored callback.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1002
            )
        } else {
            // Ya tenemos permisos, otorgar directamente
            callback?.invoke(origin, true, false)
        }
    }

    /**
     * Video capture is granted only if CAMERA is already held, audio capture is always granted,
     * and other resources are dropped. With video and audio requested but no camera permission,
     * only audio is granted; video alone is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return

        Log.d("WebView", "Solicitud de permiso web: " + request.getResources().joinToString())

        val permissions = ArrayList<String>()
        for (perm in request.getResources()) {
            if (perm == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d("WebView", "Permiso de cámara OK")
                    permissions.add(perm)
                } else {
                    Log.e("WebView", "Permiso de cámara NO concedido por usuario")
                }
            } else if (perm == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                Log.d("WebView", "Permiso de audio OK")
                permissions.add(perm)
            }
        }

        if (permissions.isNotEmpty()) {
            Log.d("WebView", "Concediendo recursos: " + permissions.joinToString())
            request.grant(permissions.toTypedArray())
        } else {
            Log.e("WebView", "Denegando solicitud - sin permisos")
            request.deny()
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // An earlier upload callback still pending is completed with null before the new one
        // replaces it.
        if (activity.fileCallback != null) {
            activity.fileCallback!!.onReceiveValue(null)
        }
        activity.fileCallback = filePathCallback

        // 1. Captura Explícita (Cámara)
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The camera is offered only when an app handles image capture and the target file was
        // created; otherwise takePictureIntent ends null.
        if (takePictureIntent!!.resolveActivity(activity.packageManager) != null) {
            // Crear archivo para foto
            var photoFile: File? = null
            try {
                photoFile = MainActivity.createImageFile(activity)
                takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.absolutePath)
            } catch (ex: IOException) {
                Log.e("MainActivity", "Error creando archivo de imagen", ex)
            }

            if (photoFile != null) {
                // The camera writes to a FileProvider content URI whose authority is the package
                // name plus .fileprovider, while photoPath keeps the file: path.
                activity.photoPath = "file:" + photoFile.absolutePath
                val photoURI = FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext()
                        .getPackageName() + ".fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            } else {
                takePictureIntent = null
            }
        } else {
            takePictureIntent = null
        }

        // 2. Intent de Galería
        var contentSelectionIntent: Intent
        if (Build.VERSION.SDK_INT >= 33) {
            contentSelectionIntent = Intent(MediaStore.ACTION_PICK_IMAGES)
            contentSelectionIntent.setType("image/*,video/*")
            contentSelectionIntent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf<String?>("image/*", "video/*")
            )
        } else {
            contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.setType("*/*")
            contentSelectionIntent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf<String?>("image/*", "video/*")
            )
        }

        // 3. Configurar el intent chooser
        val intentArray: Array<Intent?>
        if (takePictureIntent != null) {
            intentArray = arrayOf<Intent?>(takePictureIntent)
        } else {
            intentArray = arrayOfNulls<Intent?>(0)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccionar imagen o video")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        // Returning true hands ownership of fileCallback to the activity, which must answer it
        // when request 1005 returns.
        activity.startActivityForResult(chooserIntent, 1005)
        return true
    }
}
