// Stand-in for the uni-app runtime's component attributes; the plugin only passes it on.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
