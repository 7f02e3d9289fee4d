/*
 * Shows one of a list of layer components at a time inside a flex column, above a footer row. The
 * constructor attaches both, then adds and shows a message layer at index 0; footer items appear
 * only while a layer above 0 is showing.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent.JustifyContentMode
import com.vaadin.flow.component.orderedlayout.HorizontalLayout

/**
 * Panel showing one of several layers at a time; layer 0 is an empty placeholder layer
 * and further layers are added after it.
 */
abstract class AbstractPanel(val title: String, val icon: Icon? = null, layerMessage: String? = null) : Div() {

  companion object {
    const val EMPTY_LAYER = 0
    const val CONTENT_LAYER = 1
  }

  private val layers = mutableListOf<Component>()
  private var visibleLayer: Component? = null
  open var data: NameData? = null

  private val content = Div()
  private val footer = HorizontalLayout()

  /**
   * Runs once, when init reads it, appending the content area before the footer.
   */
  private val instantiated by lazy {
    addClassName("bc-flex-vertical")
    add(content)
    add(footer)
    true // any non-null value equal to true
  }

  init {
    content.style.set("display", "flex")
    content.style.set("flex-direction", "column")
    content.setSizeFull()
    footer.addClassName("bc-panel")
    footer.isVisible = false
    if (!instantiated)
      throw Exception("Unexpected instantiation failure")
    val layer = Div()
    layer.addClassName("bc-empty-layer")
    layer.add(if (layerMessage != null) layerMessage else "Empty panel")
    addLayer(layer)
  }

  /**
   * Returns the pre-append size, so the first call after construction returns 1, the CONTENT_LAYER
   * index.
   */
  fun addLayer(layer: Component, visible: Boolean = true) : Int {
    val index = layers.size
    layers.add(layer)
    content.add(layer)
    if (visible) showLayer(index) else layer.isVisible = false
    return index
  }

  fun justifyFooter(alignment: JustifyContentMode) {
    footer.justifyContentMode = alignment
  }

  fun addFooterItem(item: Component) {
    footer.add(item)
    // Skipped while the empty layer shows, keeping the footer hidden there.
    if (!footer.isVisible && visibleLayer != layers[EMPTY_LAYER]) footer.isVisible = true
  }

  /**
   * An out-of-range index keeps the current layer, yet footer visibility is still set from that
   * index.
   */
  fun showLayer(layer: Int) {
    if (layer >=0 && layer < layers.size) {
      visibleLayer?.isVisible = false
      visibleLayer = layers[layer]
      visibleLayer?.isVisible = true
    }
    // show footer from layer 1
    footer.isVisible = layer > 0 && footer.children.count() > 0
  }

  open fun focus() {
  }
}
