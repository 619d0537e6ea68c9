// Stand-in for React Native's Fabric ComponentFactory: no native component registry runs here.
package com.facebook.react.fabric

class ComponentFactory
