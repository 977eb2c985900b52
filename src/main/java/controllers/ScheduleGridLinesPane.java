/*
 * Draws vertical grid lines over a schedule as a mouse-transparent overlay whose columns run from
 * right to left: a row-header line, a line at each period boundary, and a thicker line where one
 * day's periods end. setScheduleStructure builds the guide list from per-day period counts,
 * rebuildGuideNodes gives each guide its Region segments, and layoutChildren positions them on
 * every layout pass. Period lines can be broken around gap nodes given to setBodyPeriodGuideGaps,
 * and lines end at the bottom of the node passed to setBodyContent. Listeners on those nodes'
 * transforms and bounds request a fresh layout whenever they move or resize.
 */
package controllers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.Region;

public final class ScheduleGridLinesPane extends Region {
    /**
     * Positive period counts, one per visible day in order; zero or null counts are dropped before
     * they get here.
     */
    private final List<Integer> dayPeriodCounts = new ArrayList<>();
    /**
     * Guides in creation order: the row-header guide first, then one per inner period boundary
     * from right to left.
     */
    private final List<Guide> guides = new ArrayList<>();
    /**
     * Gap nodes keyed by period boundary index; only keys above zero are stored, and only PERIOD
     * guides look them up.
     */
    private final Map<Integer, List<Node>> bodyPeriodGuideGaps = new HashMap<>();
    /**
     * One shared listener on every gap node, so setBodyPeriodGuideGaps can take it off the nodes
     * that a new mapping replaces.
     */
    private final ChangeListener<Object> gapNodeListener = (obs, oldValue, newValue) -> requestLayout();
    /**
     * Share of the pane's width, 0 to 100, taken by the row header at the right edge.
     */
    private double rowHeaderPercent = 5;
    /**
     * Sum of dayPeriodCounts; zero means no guides are built and layoutChildren does nothing.
     */
    private int totalPeriodColumns;
    private double dayHeaderHeight;
    private double periodHeaderHeight;
    private Region bodyContent;

    public ScheduleGridLinesPane() {
        getStyleClass().add("schedule-grid-guides");
        // The overlay must never take clicks from the schedule it covers.
        setMouseTransparent(true);
        setPickOnBounds(false);
        setSnapToPixel(true);
        setMinSize(0, 0);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public void setBodyContent(Region bodyContent) {
        this.bodyContent = bodyContent;
        if (bodyContent != null) {
            // Moving or resizing the body changes where lines end, so either change triggers a
            // relayout.
            bodyContent.localToSceneTransformProperty().addListener((obs, oldValue, newValue) -> requestLayout());
            bodyContent.layoutBoundsProperty().addListener((obs, oldValue, newValue) -> requestLayout());
        }
        requestLayout();
    }

    /**
     * Replaces all gap nodes: listeners come off the previous nodes, entries with a null or
     * non-positive key or a null collection are skipped, and null or repeated nodes are dropped.
     * Segment nodes are rebuilt because a period guide needs one more segment than it has gap
     * nodes.
     */
    public void setBodyPeriodGuideGaps(Map<Integer, ? extends Collection<? extends Node>> gaps) {
        for (List<Node> oldNodes : bodyPeriodGuideGaps.values()) {
            for (Node node : oldNodes) {
                node.localToSceneTransformProperty().removeListener(gapNodeListener);
                node.layoutBoundsProperty().removeListener(gapNodeListener);
            }
        }
        bodyPeriodGuideGaps.clear();
        if (gaps != null) {
            for (Map.Entry<Integer, ? extends Collection<? extends Node>> entry : gaps.entrySet()) {
                if (entry.getKey() == null || entry.getKey() <= 0 || entry.getValue() == null) {
                    continue;
                }
                ArrayList<Node> nodes = new ArrayList<>();
                for (Node node : entry.getValue()) {
                    // A node listed twice would add the shared listener twice and count as an
                    // extra segment.
                    if (node == null || nodes.contains(node)) {
                        continue;
                    }
                    nodes.add(node);
                    node.localToSceneTransformProperty().addListener(gapNodeListener);
                    node.layoutBoundsProperty().addListener(gapNodeListener);
                }
                if (!nodes.isEmpty()) {
                    bodyPeriodGuideGaps.put(entry.getKey(), nodes);
                }
            }
        }
        rebuildGuideNodes();
        requestLayout();
    }

    /**
     * Percent is clamped to 0..100 and header heights to at least zero. Example: counts [3, null,
     * 2] keep [3, 2], giving five period columns.
     */
    public void setScheduleStructure(double rowHeaderPercent, List<Integer> visiblePeriodsPerDay,
                                     double dayHeaderHeight, double periodHeaderHeight) {
        this.rowHeaderPercent = clamp(rowHeaderPercent, 0, 100);
        this.dayHeaderHeight = Math.max(0, dayHeaderHeight);
        this.periodHeaderHeight = Math.max(0, periodHeaderHeight);
        dayPeriodCounts.clear();
        totalPeriodColumns = 0;

        if (visiblePeriodsPerDay != null) {
            for (Integer count : visiblePeriodsPerDay) {
                int safeCount = count == null ? 0 : Math.max(0, count);
                if (safeCount > 0) {
                    dayPeriodCounts.add(safeCount);
                    totalPeriodColumns += safeCount;
                }
            }
        }

        rebuildGuides();
        requestLayout();
    }

    /**
     * Example with day counts [3, 2]: boundaries 1 and 2 become PERIOD, 3 becomes DAY, 4 becomes
     * PERIOD, and the outer edge at 5 gets no guide.
     */
    private void rebuildGuides() {
        guides.clear();

        if (totalPeriodColumns <= 0) {
            getChildren().clear();
            return;
        }

        addGuide(GuideKind.ROW_HEADER, 0);

        int dayIndex = 0;
        // Running sum of day counts; a boundary equal to it ends a day.
        int nextDayBoundary = dayPeriodCounts.isEmpty() ? -1 : dayPeriodCounts.get(0);

        for (int boundary = 1; boundary < totalPeriodColumns; boundary++) {
            // The last day's end is the outer edge, so it is never marked as a day boundary and
            // dayIndex never reaches past the list.
            boolean dayBoundary = boundary == nextDayBoundary && dayIndex < dayPeriodCounts.size() - 1;
            addGuide(dayBoundary ? GuideKind.DAY : GuideKind.PERIOD, boundary);

            if (dayBoundary) {
                dayIndex++;
                nextDayBoundary += dayPeriodCounts.get(dayIndex);
            }
        }

        rebuildGuideNodes();
    }

    private void addGuide(GuideKind kind, int boundaryIndex) {
        guides.add(new Guide(kind, boundaryIndex));
    }

    /**
     * Discards every child and makes fresh segments, so this must rerun whenever the guide list or
     * the gap mapping changes.
     */
    private void rebuildGuideNodes() {
        getChildren().clear();

        for (Guide guide : guides) {
            guide.segments.clear();
            // Non-period guides and period guides without gaps are one unbroken segment; N gaps
            // can split a line into at most N + 1 pieces.
            int count = 1;
            if (guide.kind == GuideKind.PERIOD) {
                List<Node> gaps = bodyPeriodGuideGaps.get(guide.boundaryIndex);
                if (gaps != null && !gaps.isEmpty()) {
                    count = gaps.size() + 1;
                }
            }

            for (int i = 0; i < count; i++) {
                Region line = new Region();
                // Unmanaged, so the Region's own layout leaves them alone and only layoutChildren
                // sizes and places them.
                line.setManaged(false);
                line.setMouseTransparent(true);
                line.setSnapToPixel(true);
                line.getStyleClass().add(guide.kind.styleClass);
                getChildren().add(line);
                guide.segments.add(line);
            }
        }
    }

    @Override
    protected void layoutChildren() {
        if (totalPeriodColumns <= 0 || guides.isEmpty()) {
            return;
        }

        double width = getWidth();
        double height = getHeight();
        // With no size yet, segments keep their previous positions.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Example: width 1000 at 5 percent leaves timetableRight at 950; with five columns each is
        // 190 wide, so boundary 3 sits at x 380.
        double rowHeaderWidth = width * (rowHeaderPercent / 100.0);
        double timetableRight = width - rowHeaderWidth;
        double timetableWidth = Math.max(0, timetableRight);
        double periodWidth = timetableWidth / totalPeriodColumns;
        double headerHeight = dayHeaderHeight + periodHeaderHeight;
        double contentBottom = height;

        // When both nodes are in a scene, the body's bounds are mapped through scene coordinates
        // into this pane, so lines end at the body's actual bottom, capped at this pane's height.
        if (bodyContent != null && bodyContent.getScene() != null && getScene() != null) {
            Bounds sceneBounds = bodyContent.localToScene(bodyContent.getBoundsInLocal());
            if (sceneBounds != null) {
                Bounds localBounds = sceneToLocal(sceneBounds);
                if (localBounds != null) {
                    contentBottom = Math.min(height, localBounds.getMaxY());
                }
            }
        } else if (bodyContent != null) {
            // Outside a scene the body is assumed to start right below both header rows.
            contentBottom = Math.min(height, headerHeight + Math.max(0, bodyContent.getLayoutBounds().getHeight()));
        }

        contentBottom = Math.max(0, contentBottom);

        for (Guide guide : guides) {
            double rawX = guide.kind == GuideKind.ROW_HEADER
                    ? timetableRight
                    : timetableRight - (guide.boundaryIndex * periodWidth);
            double x = snapPositionX(rawX);
            double lineWidth = snapSizeX(guide.kind.width);
            double maxX = Math.max(0, width - lineWidth);
            // Keeps the whole line inside the pane; with a zero row header the row-header line
            // would sit at x = width and is pulled back by its own width.
            x = clamp(x, 0, maxX);
            // Period lines begin below the day header so they don't cut through day titles; day
            // and row-header lines start at the top.
            double lineStart = guide.kind == GuideKind.PERIOD ? snapPositionY(dayHeaderHeight) : 0;
            List<Node> gapNodes = guide.kind == GuideKind.PERIOD
                    ? bodyPeriodGuideGaps.get(guide.boundaryIndex)
                    : null;

            if (gapNodes == null || gapNodes.isEmpty()) {
                layoutSegment(guide.segments.get(0), x, lineStart, lineWidth, Math.max(0, contentBottom - lineStart));
                hideUnusedSegments(guide, 1, x, lineWidth);
                continue;
            }

            // Gaps whose node is off-scene or lies outside the line's span give no interval, and
            // the line may then be drawn whole.
            List<GapInterval> intervals = new ArrayList<>();
            for (Node node : gapNodes) {
                GapInterval interval = intervalFor(node, lineStart, contentBottom);
                if (interval != null) {
                    intervals.add(interval);
                }
            }
            intervals.sort(Comparator.comparingDouble(gap -> gap.start));

            if (intervals.isEmpty()) {
                layoutSegment(guide.segments.get(0), x, lineStart, lineWidth, Math.max(0, contentBottom - lineStart));
                hideUnusedSegments(guide, 1, x, lineWidth);
                continue;
            }

            // Walks down the line, drawing a segment above each gap and skipping past it;
            // overlapping gaps merge. Example: span 40 to 200 with gaps 60-80 and 70-100 gives
            // segments 40-60 and 100-200.
            double cursorY = lineStart;
            int segmentIndex = 0;
            for (GapInterval interval : intervals) {
                if (interval.end <= cursorY) {
                    continue;
                }
                double gapStart = Math.max(cursorY, interval.start);
                if (gapStart > cursorY && segmentIndex < guide.segments.size()) {
                    layoutSegment(guide.segments.get(segmentIndex++), x, cursorY, lineWidth, gapStart - cursorY);
                }
                cursorY = Math.max(cursorY, interval.end);
            }
            // The part below the last gap; segmentIndex can't exceed the segment count, since each
            // gap draws at most one segment before it.
            if (cursorY < contentBottom && segmentIndex < guide.segments.size()) {
                layoutSegment(guide.segments.get(segmentIndex++), x, cursorY, lineWidth, contentBottom - cursorY);
            }
            // Segments left over after merged or dropped gaps are collapsed to zero height instead
            // of removed.
            hideUnusedSegments(guide, segmentIndex, x, lineWidth);
        }
    }

    private GapInterval intervalFor(Node node, double lineStart, double contentBottom) {
        if (node == null || node.getScene() == null || getScene() == null) {
            return null;
        }

        Bounds sceneBounds = node.localToScene(node.getBoundsInLocal());
        if (sceneBounds == null) {
            return null;
        }
        Bounds localBounds = sceneToLocal(sceneBounds);
        if (localBounds == null) {
            return null;
        }

        // The gap is widened by one pixel above and below, then clamped to the drawable span; an
        // interval that ends up empty is dropped.
        double start = clamp(localBounds.getMinY() - 1, lineStart, contentBottom);
        double end = clamp(localBounds.getMaxY() + 1, lineStart, contentBottom);
        if (end <= start) {
            return null;
        }
        return new GapInterval(start, end);
    }

    /**
     * Zero-height segments stay as children, so the number of children changes only when
     * rebuildGuideNodes runs.
     */
    private void hideUnusedSegments(Guide guide, int fromIndex, double x, double lineWidth) {
        for (int i = fromIndex; i < guide.segments.size(); i++) {
            layoutSegment(guide.segments.get(i), x, 0, lineWidth, 0);
        }
    }

    /**
     * Position and size are snapped to device pixels; a negative height becomes zero.
     */
    private void layoutSegment(Region line, double x, double y, double width, double height) {
        line.resizeRelocate(
                snapPositionX(x),
                snapPositionY(y),
                snapSizeX(width),
                snapSizeY(Math.max(0, height))
        );
    }

    private static double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Each kind carries the style class its segments get and their width in pixels before
     * snapping.
     */
    private enum GuideKind {
        PERIOD("schedule-period-guide", 1),
        DAY("schedule-day-guide", 2),
        ROW_HEADER("schedule-row-header-guide", 2);

        private final String styleClass;
        private final double width;

        GuideKind(String styleClass, double width) {
            this.styleClass = styleClass;
            this.width = width;
        }
    }

    /**
     * One vertical line at a column boundary, measured in periods from the right edge of the
     * timetable; boundary 0 is the row-header line.
     */
    private static final class Guide {
        private final GuideKind kind;
        private final int boundaryIndex;
        /**
         * Filled by rebuildGuideNodes and positioned by layoutChildren; it is never empty once
         * rebuilt.
         */
        private final List<Region> segments = new ArrayList<>();

        private Guide(GuideKind kind, int boundaryIndex) {
            this.kind = kind;
            this.boundaryIndex = boundaryIndex;
        }
    }

    private static final class GapInterval {
        private final double start;
        private final double end;

        private GapInterval(double start, double end) {
            this.start = start;
            this.end = end;
        }
    }
}
