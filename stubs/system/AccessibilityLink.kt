// Stand-in for the engine's accessibility channel, which hands messages to its handler.
package system

class AccessibilityLink(val handler: Any?)
