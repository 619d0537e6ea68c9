// Stand-in for React Native's ViewManagerOnDemandReactPackage, only the members this app calls.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collection;

public interface ViewManagerOnDemandReactPackage {
  Collection<String> getViewManagerNames(ReactApplicationContext reactContext);

  ViewManager<?, ?> createViewManager(ReactApplicationContext reactContext, String viewManagerName);
}
