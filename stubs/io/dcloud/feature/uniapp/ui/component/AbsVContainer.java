// Stand-in for the uni-app runtime's parent container; the plugin only passes it on.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
