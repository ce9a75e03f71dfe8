package net.wellavik.planner.features.widgets.providers.countdown

/** The medium countdown widget. */
class MediumCountdownWidgetProvider : CountdownWidgetProvider("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_MEDIUM")
