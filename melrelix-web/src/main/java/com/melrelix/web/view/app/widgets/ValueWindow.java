package com.melrelix.web.view.app.widgets;

import com.melrelix.web.Windows;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * A window that edits a value and tells its listeners when the value is accepted.
 *
 * @param <T> type of the value edited
 */
public abstract class ValueWindow<T> extends Windows.Window {

	/**
	 * Told the window's value when it is accepted. It is also a Component.Listener, so that a lambda
	 * passed to addListener picks this overload over AbstractComponent.addListener.
	 */
	@FunctionalInterface
	public interface ValueListener<T> extends Component.Listener {
		void valueChanged(T value);

		@Override
		default void componentEvent(Component.Event event) {
		}
	}

	/**
	 * Kept in registration order. A listener added twice is told twice, and none are ever removed.
	 */
	private List<ValueListener<T>> listeners = new ArrayList<>();

	public ValueWindow(String caption) {
		super(caption);
	}

	/**
	 * @return the value the window's fields hold
	 */
	public abstract T getValue();

	public void addListener(ValueListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * Tells every listener the window's current value.
	 */
	protected void notifyListeners() {
		// The value is read once, so every listener gets the same value. A listener that throws
		// stops the ones after it.
		T value = getValue();
		for (ValueListener<T> listener : listeners) {
			listener.valueChanged(value);
		}
	}
}
