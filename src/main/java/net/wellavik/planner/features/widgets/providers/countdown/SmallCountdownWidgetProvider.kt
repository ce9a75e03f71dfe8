package net.wellavik.planner.features.widgets.providers.countdown

/** The small countdown widget. */
class SmallCountdownWidgetProvider : CountdownWidgetProvider("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_SMALL")
