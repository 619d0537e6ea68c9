package com.torbetra.container;

import android.content.Context;

import com.facebook.react.BaseReactPackage;

/**
 * Creates the React package that provides the mini-app runtime native
 * modules.
 */
public interface MiniAppRuntimeTurboModulePackageProvider {
  /**
   * Builds the package that registers the runtime native modules for the given context.
   */
  BaseReactPackage create(Context context);
}
