package fendelor.statistic.gui;

/**
 * The statistics management dialog; TrackMapActivity only keeps a field of this type.
 */
public class StatisticManagementDialog {
}
