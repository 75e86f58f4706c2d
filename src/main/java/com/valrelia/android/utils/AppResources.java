/*
 * init must run first. It stores the context's Resources and caches eight string ids in
 * ResourceIds, which later code reads as plain ints. getString instead looks up each name on every
 * call, using the package from AppContext, so AppContext.init must also have run.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * The SDK has no R of its own: its string ids are looked up by name in the game's resources.
 */
public class AppResources {
    public static Resources resources;

    public static void init(Context context) {
        resources = context.getResources();
        String pkg = context.getPackageName();
        // getIdentifier returns 0 when the package has no string of that name, so a missing
        // resource leaves its ResourceIds field at 0 instead of failing here.
        ResourceIds.requestErrorMessage = resources.getIdentifier("valrelia_request_error_message", "string", pkg);
        ResourceIds.roleNotSetMessage = resources.getIdentifier("valrelia_role_not_set_message", "string", pkg);
        ResourceIds.logoutTips = resources.getIdentifier("valrelia_logout_tips", "string", pkg);
        ResourceIds.networkDialogTitle = resources.getIdentifier("valrelia_network_dialog_title", "string", pkg);
        ResourceIds.networkDialogMessage = resources.getIdentifier("valrelia_network_dialog_message", "string", pkg);
        ResourceIds.confirmButton = resources.getIdentifier("valrelia_confirm_button", "string", pkg);
        ResourceIds.networkErrorMessage = resources.getIdentifier("valrelia_network_error_message", "string", pkg);
        ResourceIds.networkError = resources.getIdentifier("valrelia_network_error", "string", pkg);
    }

    /**
     * Looks up one of the SDK's strings by its name.
     */
    public static String getString(String name) {
        // If resources or the AppContext context is unset, this throws NullPointerException; if
        // the name is not found, the id is 0, and getString throws Resources.NotFoundException.
        return resources.getString(resources.getIdentifier(name, "string", AppContext.getContext().getPackageName()));
    }

    public static class ResourceIds {
        public static int requestErrorMessage;
        public static int roleNotSetMessage;
        public static int logoutTips;
        public static int networkDialogTitle;
        public static int networkDialogMessage;
        public static int confirmButton;
        public static int networkErrorMessage;
        public static int networkError;
    }
}
