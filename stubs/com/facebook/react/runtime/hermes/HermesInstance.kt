// Stand-in for React Native's Hermes runtime factory: no JavaScript engine runs here.
package com.facebook.react.runtime.hermes

class HermesInstance
