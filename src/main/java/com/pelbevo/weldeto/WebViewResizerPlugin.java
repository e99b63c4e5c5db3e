/*
 * Shrinks the Capacitor WebView so a banner of a given height fits below it. JavaScript passes the
 * banner height in density-independent units. A task posted to the WebView converts that height to
 * pixels and takes the display height, minus the top and bottom system insets on Android 11 and
 * later. It then sets the WebView's layout height to that height less the banner and resolves the
 * call with the numbers it used.
 */
package com.pelbevo.weldeto;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebViewResizer")
public class WebViewResizerPlugin extends Plugin {

    @PluginMethod
    public void adjustForAdBanner(PluginCall call) {
        try {
            // A missing bannerHeight option falls back to 50 units.
            int bannerHeight = call.getInt("bannerHeight", 50);
            
            // Layout changes belong on the view's UI thread, so the resize runs later inside post
            // and the call is resolved from there instead of when this method returns.
            bridge.getWebView().post(() -> {
                // Obtenir les métriques d'affichage
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
                
                // Convertir la hauteur de la bannière en pixels
                float density = getActivity().getResources().getDisplayMetrics().density;
                // Worked example: 50 units at density 2.75 gives 137.5, which the cast truncates
                // to 137 pixels.
                int bannerHeightPx = (int) (bannerHeight * density);
                
                // Obtenir les paramètres de la WebView
                ViewGroup.LayoutParams layoutParams = bridge.getWebView().getLayoutParams();
                
                // Calculer la nouvelle hauteur
                int totalHeight = displayMetrics.heightPixels;
                
                // Prendre en compte les barres système si nécessaire
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (getActivity().getWindow().getInsetsController() != null) {
                        WindowInsets insets = getActivity().getWindow().getDecorView().getRootWindowInsets();
                        if (insets != null) {
                            // Example: a 2400-pixel display with a 100-pixel top inset and a
                            // 50-pixel bottom inset leaves 2250.
                            totalHeight -= insets.getSystemWindowInsetBottom() + insets.getSystemWindowInsetTop();
                        }
                    }
                }
                
                // Ajuster la hauteur de la WebView
                layoutParams.height = totalHeight - bannerHeightPx;
                
                // Appliquer les nouveaux paramètres
                bridge.getWebView().setLayoutParams(layoutParams);
                
                // Informer JavaScript que la résolution est terminée
                JSObject response = new JSObject();
                response.put("success", true);
                // newHeight equals totalHeight minus bannerHeightPx, so with the figures above it
                // is 2250 - 137 = 2113.
                response.put("newHeight", layoutParams.height);
                response.put("totalHeight", totalHeight);
                response.put("bannerHeightPx", bannerHeightPx);
                call.resolve(response);
            });
        } catch (Exception e) {
            call.reject("Erreur lors de l'ajustement de la WebView: " + e.getMessage());
        }
    }
}
