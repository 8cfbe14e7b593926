/*
 * Tracks a travel heading from successive position fixes and derives a rotation code from it, all
 * in static state. Each onReading call scores the new fix against the two accepted fixes before
 * it, kept in three-slot arrays indexed by cursor. It then feeds that score to updateTrend, which
 * sets a smoothed heading, and to updateStableHeading, which sets a clustered heading. updateState
 * then picks a rotation from stableHeading according to state, and the heading getters add that
 * rotation's angle. onReading and updateState do nothing until enabled is set.
 */
package unnamed;

public class OrientationTracker {

    /**
     * Selects the rotation policy in updateState: 0 pins rotation to 0, 1 moves only between 0 and
     * 3, and 2 chooses among all four codes. Any other value leaves rotation unchanged.
     */
    public static int state;
    
    public static boolean active;
    /**
     * Rises by one per fix at speed 0.5 or more and falls by one otherwise, staying within 0 to 3.
     * getHeading uses the raw heading only when this is above 1.
     */
    public static int stableCount;
    /**
     * Slot in headings, distances and bearings for the fix being processed; history[cursor] holds
     * the last accepted position until onReading advances cursor.
     */
    private static int cursor;    
    private static int ringIndex;
    private static float lastBearing;
    /**
     * Heading captured by a class-1 reading when streak is above 3; it is reported in place of
     * class 3 and 4 readings while decay is positive.
     */
    private static int pendingHeading;
    private static int smoothedHeading;
    private static int stableHeading;
    private static int rawHeading;
    private static int offset;
    /**
     * Class 1 adds 2, classes 2 and 3 add 1, and class 4 zeroes a positive value or pushes a
     * non-positive one further below zero.
     */
    private static int streak;
    /**
     * Counts consecutive class 3 or 4 readings; classes 1 and 2 reset it.
     */
    private static int streakLength;
    private static boolean enabled;
    /**
     * True when the current heading came from bearingFromTrack rather than from the fix's own
     * bearing.
     */
    private static boolean fallback;
    private static Position lastSource;
    private static long lastTime;

    /**
     * The last three accepted positions, written round-robin at cursor.
     */
    private static Position[] history = new Position[3];
    private static final String[] labels = { "N", "O", "S", "W" }; 
    /**
     * The last ten headings admitted by updateStableHeading, written at ringIndex.
     */
    private static int[] ring = new int[10];
    private static int[] headings = new int[3];
    /**
     * Row k belongs to the fix whose heading is headings[k]; columns 0, 1 and 2 hold its distances
     * to the fixes three, two and one steps back, and bearings holds the bearings from those
     * positions to it.
     */
    private static int[][] distances = new int[3][3];
    private static int[][] bearings = new int[3][3];
    
    /**
     * Limit for class 3 in classifyReading, set by updateTrend after classification, so each
     * reading is judged by the value left by the reading before it.
     */
    private static int threshold = 12;
    /**
     * While positive, class 3 and 4 readings report pendingHeading; class 4 raises it and classes
     * 1 and 2 lower it or clear it.
     */
    private static int decay=1;
    
    // 0 = 0 degrees, 3 = 180 degrees, 5 = 90 degrees, 6 = 270 degrees
    public static int rotation=0;
    
    /**
     * Until at least two recent fast fixes exist, the fixed offset from setOffset, rotated, is
     * reported instead of the raw heading.
     */
    public static int getHeading() {        
        return (stableCount > 1) ? getRawHeading() : (offset+getRotationOffset(rotation))%360;       
    }
    
    public static int getRawHeading() {
        return (rawHeading + getRotationOffset(rotation)) % 360;
    }
    
    public static int getSmoothedHeading() {
        return (smoothedHeading + getRotationOffset(rotation)) % 360;
    }
    
    public static int getStableHeading() {
        return (stableHeading + getRotationOffset(rotation)) % 360;                
    }
    
    public static int getRotation() {
        return rotation;
    }
    
    public static void setOffset(float newOffset) {
        // Truncates toward zero, so 45.9 becomes 45.
        offset = (int)newOffset;
    }
    
    public static void setActive(boolean newValue) {
        // Stays false whenever EventSource.instance reports it is not available, whatever value is
        // requested.
        active = newValue&&EventSource.instance.isAvailable();
    }

    public static boolean isActive() {
        return active;
    }

    public static void setRotation(int val) {
        rotation = val;
    }
    
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        // Re-evaluating at once lets rotation catch up with the current stableHeading as soon as
        // tracking is enabled.
        updateState();
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static void setState(int newState) {
        state = newState;
        updateState();
    }
    
    private static void updateState() {

        // While disabled, rotation keeps its last value.
        if (!enabled) return;
        
        switch(state) {
            case 0:
                rotation = 0;
                break;
            case 1:
               
                // The bands leave gaps, so a stableHeading from 80 to 100 or from 260 to 280 keeps
                // the current rotation; rotations 5 and 6 are never changed in this state.
                switch(rotation) {
                    case 0:
                        if (stableHeading > 100 && stableHeading < 260) {
                            rotation = 3;
                        }                          
                        break;
                    case 3:
                        if (stableHeading < 80 || stableHeading > 280) {
                            rotation = 0;
                        }
                        break;
                }
                
                break;
            case 2:
            
                switch(rotation) {
                    // From 0: (55,135) gives 6, (225,305) gives 5 and (135,225) gives 3; exactly
                    // 135 or 225, or anything outside 55 to 305, keeps 0.
                    case 0:
                        if (stableHeading > 55 && stableHeading < 135) {
                            rotation = 6;
                        }
                        else if (stableHeading < 305 && stableHeading > 225) {
                            rotation = 5;
                        }
                        else if (stableHeading < 225 && stableHeading > 135) {
                            rotation = 3;
                        }
                        break;
                    case 3:
                        // Outside 45 to 315 returns to 0; inside, only the side bands move to 6 or
                        // 5, and 126 to 234 keeps 3.
                        if (stableHeading < 315 && stableHeading > 45) {
                            if (stableHeading >= 45 && stableHeading <= 125) {
                               rotation = 6;
                            }
                            else if (stableHeading >= 235 && stableHeading <= 315) {
                                rotation = 5;
                            }
                        }
                        else {
                            rotation = 0;
                        }                        
                        break;
                    case 5:
                        // Here 45 counts as inside, 216 to 324 keeps 5, and 135 goes to 3 because
                        // that band is tested first.
                        if (stableHeading < 325 && stableHeading >= 45) {
                            if (stableHeading >= 135 && stableHeading <= 215) {
                               rotation = 3;
                            }
                            else if (stableHeading >= 45 && stableHeading <= 135) {
                                rotation = 6;
                            }
                        }
                        else {
                            rotation = 0;
                        }
                        break;
                    case 6:
                        // 36 to 144 keeps 6, and 225 goes to 3 because that band is tested first.
                        if (stableHeading < 315 && stableHeading > 35) {
                            if (stableHeading >= 145 && stableHeading <= 225) {
                               rotation = 3;
                            }
                            else if (stableHeading >= 225 && stableHeading <= 315) {
                                rotation = 5;
                            }
                        }
                        else {
                            rotation = 0;
                        }
                        break;
                }
                break;
        }
    }
    
    /**
     * Adds 2, 3 or 1 quarter steps for rotations 3, 5 and 6 and wraps modulo 4; val 0 under
     * rotation 3 gives labels[2], and val 3 under rotation 5 gives (3+3)%4 = 2. val is expected to
     * be zero or more.
     */
    public static String getLabel(int val) {
        switch (rotation) {
            case 3:
                val += 2;
                break;
            case 5:
                val += 3;
                break;
            case 6:
                val += 1;
                break;                
        }
        
        return labels[val % 4];
    }
    
    /**
     * Any other code, including 0, maps to 0 degrees.
     */
    public static int getRotationOffset(int r) {
        switch (r) {
            case 3: return 180;            
            case 6: return 270;
            case 5: return 90;            
        }
        return 0;
    }
    
    /**
     * Uses the same mapping as getRotationOffset; 300 under rotation 6 becomes (300+270)%360 =
     * 210.
     */
    public static int adjustForRotation(int val) {
        switch (rotation) {
            case 3: return (val+180)%360;
            case 6: return (val+270)%360;
            case 5: return (val+90)%360;
        }
        
        return val;
    }
    

    // Bearing between successive positions; treated as unknown once older than 40 s
    private static float bearingFromTrack(Position c) {

        // The first call only records a starting anchor.
        if (lastSource == null) lastSource = c;

        long now = System.currentTimeMillis();

        // Only a move that isFarFrom the anchor refreshes the bearing and moves the anchor;
        // smaller moves keep the older bearing.
        if (lastSource.isFarFrom(c)) {
            lastBearing = lastSource.bearingTo(c);
            lastSource = c;
            lastTime = now;
        }
        
        // lastTime starts at 0, so this returns -1 until the first far move.
        return ( now - lastTime > 40000L ) ? -1 : lastBearing;
    }

    public static void onReading(GpsFix fix) {
        if (!enabled) return;
        
        if (fix == null) return;

        Position c = fix.getPosition();
        if (c == null || !c.isValid()) return;

        float h = fix.getBearing();

        // stableCount changes even for fixes later dropped as duplicates.
        if (fix.getSpeed() >= 0.5F) {
            if (stableCount < 3) stableCount++;
        } else {
            if (stableCount > 0) stableCount--;
        }

        // A missing or negative bearing falls back to the track bearing, which may be -1; a
        // heading of -1 then makes classifyReading return 4.
        if (Float.isNaN(h) || h < 0f) {
           h = bearingFromTrack(c);
           if (Float.isNaN(h)) h = -1;
           fallback = true;
        }
        else {
           fallback = false; 
        }
        
        rawHeading = (int)h;

        // Written before the duplicate check, so a repeated position still updates rawHeading and
        // this slot; the next fix overwrites the slot because cursor does not move.
        headings[cursor] = rawHeading;

        // A fix at distance 0 from the last accepted position is dropped here.
        if (history[cursor] != null && c.distanceTo(history[cursor]) == 0) {
            return;
        }

        // Fill distances and bearings for this reading
        for(int i = 0; i < headings.length; i++) {
            // i = 0, 1, 2 reach the fixes three, two and one steps back; with cursor 1, idx runs
            // 2, 0, 1.
            int idx = (cursor+i+1)%3;
            if (history[idx] != null) {
                int dst = c.distanceTo(history[idx]);
                // Zero distances and empty history slots leave the row's earlier values in place.
                if (dst > 0) {
                    distances[cursor][i] = dst;
                    bearings[cursor][i] = (int)history[idx].bearingTo(c);
                }
            }
        }

        // Must run before cursor advances, since every helper reads rows and offsetIndex relative
        // to the current cursor.
        int condition = classifyReading(fix);
        
        updateTrend(condition, headings[cursor]);

        // Receives the raw heading, not the value updateTrend may substitute.
        updateStableHeading(condition, headings[cursor]);

        // The new position replaces the oldest one, which was three fixes back.
        cursor = (cursor + 1) % 3;
        history[cursor] = c;

        updateState();
    }

    /**
     * Starting from streak 0, three class-1 readings raise it to 2, 4 and 6; the third one sees 4,
     * so its heading becomes pendingHeading and decay is cleared.
     */
    private static void updateTrend(int condition, int h) {

        switch (condition) {
            case 1:
                if (streak < 0) streak = 0;
                if (streak > 3) {
                    pendingHeading = h;
                    decay = 0;
                }
                else if (decay>0) --decay;
                streak+=2;
                streakLength = 0;
                break;
            case 2:
                if (streak < 0) streak = 0;
                if (streak > 3) {
                    decay=0;
                }
                else if (decay>0) {
                    --decay;
                }
                streak++;
                streakLength = 0;
                break;            
            case 3:
                if (decay>0) h = pendingHeading;
                streak++;                 
                streakLength++;
                break;
            case 4:
                if (decay>0) h = pendingHeading;
                // A class 4 after a positive streak only zeroes it; repeated class 4 readings
                // drive it negative, and the next class 1 or 2 clears that.
                if (streak > 0) {
                    streak = 0;
                } else {
                    streak--;
                }
                decay++;
                streakLength++;
                break;

        }

        // More than two weak readings in a row tighten the class 3 limit to 8; otherwise
        // track-derived headings get 10 instead of 12.
        if (fallback) {
            threshold = (streakLength <= 2) ? 10 : 8;
        }
        else {
            threshold = (streakLength <= 2) ? 12 : 8;
        }        
        smoothedHeading = h;
    }

    // Takes the mean of the largest cluster of recent headings once enough of them agree
    private static void updateStableHeading(int condition, int h) {
        // In the example above, the fourth class-1 reading (streak 8) is the first one admitted,
        // since 6 does not pass the test.
        if (condition < 4 && streak > 6) {
            ring[ringIndex] = h;
            ringIndex = (ringIndex + 1) % 10;
            int max = 0;
            // For each entry, sums every entry within 29 of it, itself included; on ties the first
            // largest group wins, and its integer mean becomes the candidate.
            for (int i = 0; i < ring.length; i++) {
                int sum = 0;
                int count = 0;
                for (int j = 0; j < ring.length; j++) {
                    if (absDiff(ring[i], ring[j]) < 30) {
                        ++count;
                        sum += ring[j];
                    }
                }
                if (count > max) {
                    h = (sum / count);
                    max = count;
                }
            }
            // At least five of the ten slots must agree before stableHeading changes.
            if (max >= 5) {
                stableHeading = h;
            }
        }
    }
    
    /**
     * Rates the current fix from 1 (strong) to 4 (rejected) from four sub-scores, each running
     * from 1 (best) to 5 (worst).
     */
    private static int classifyReading(GpsFix c) {
        
        boolean linear = isConsistent(distances[cursor], false);
        boolean directional = isAlignedByIndex(headings);
        boolean directionalTest = isAligned(bearings[cursor]);
        // False only when d[0] <= d[1] <= d[2], that is, when the fix is no farther from older
        // positions than from newer ones.
        boolean divergence = distances[cursor][2] < distances[cursor][1] || distances[cursor][2] < distances[cursor][0] 
            || distances[cursor][1] < distances[cursor][0];
        
        int d1 = classifyDistance(distances[cursor], false);
        int d2 = classifyPattern(headings, true);
        int d3 = classifyTriple(bearings[cursor], false);
        
        int d4 = classifyPoint(headings[cursor], bearings[cursor], false);

        // An unknown heading, no divergence, or failing all three alignment tests rejects the
        // reading outright.
        if (headings[cursor] == -1 || !divergence || !(linear || directional || directionalTest)) {
            return 4; 
        }

        if (d1 < 4 && d2 < 3 && d4 < 3 && d3 < 4) {
            return 1;
        }

        if (d1 < 5 && d2 < 4 && d3<5 && (d4 < 3 || (!fallback && d4<4))) {
            return 2;
        } 

        // Sub-scores 2, 2, 3 and 3 sum to 10, which passes the default limit of 12 but fails the
        // tightened limit of 8.
        if ((linear || d1<5) && (d1 + d2 + d3 + d4 < threshold)) {
            return 3;
        } 

        return 4;
    }

    /**
     * Maps 0, 1 and 2 to the slots of the current, previous and second-previous fixes; with cursor
     * 0 these are 0, 2 and 1.
     */
    private static int offsetIndex(int i) {
        if (i == 1) return (cursor + 2) % 3;
        if (i == 2) return (cursor + 1) % 3;
        return cursor;
    }

    /**
     * With sign false, true when each step toward newer positions shrinks the distance or grows it
     * by less than 10; {100, 60, 65} gives differences 40 and -5, so it is true.
     */
    private static boolean isConsistent(int[] d, boolean sign) {
        int d1 = d[0] - d[1];
        int d2 = d[1] - d[2];
        
        if (sign) {
            return d1 < 10 && d2 < 10;
        }
        
        return d1 > -10 && d2 > -10;
    }

    /**
     * False only when one turn is 30 or more one way and the other is 30 or more the opposite way,
     * so a zigzag fails while a steady curve passes.
     */
    private static boolean isAligned(int[] bearings) {
        int b1 = signedAngleDiff(bearings[0], bearings[1]);        
        int b2 = signedAngleDiff(bearings[1], bearings[2]);
        
        return ( (b1 > -30 && b2 > -30) || (b1 < 30 && b2 < 30) );
    }
    
    /**
     * Applies the same test to the turn from the previous heading to the current one and from the
     * second-previous heading to the previous one.
     */
    private static boolean isAlignedByIndex(int[] headings) {
        int b1 = signedAngleDiff(headings[offsetIndex(0)], headings[offsetIndex(1)]);
        int b2 = signedAngleDiff(headings[offsetIndex(1)], headings[offsetIndex(2)]);
        
        return ((b1 > -30 && b2 > -30) || (b1 < 30 && b2 < 30));
    }
    
    /**
     * Returns the shortest signed turn from a to b, from -180 to 180; a=350, b=10 gives d1=340, so
     * (360-340)*1 = 20, and a=10, b=40 gives 30.
     */
    public static int signedAngleDiff(int a, int b) {
        int h = 1;
        int d1 = a - b;
        if (d1 < 0) {
            h = -1;
            d1 *= -1;
        }
        return (d1 > 180) ? (360 - d1) * h : d1 * h * -1;
    }
    
    private static int absDiff(int a, int b) {
        return (a>b) ? a-b : b-a;
    }
    
    /**
     * Unsigned shortest separation from 0 to 180; 10 and 350 give 20.
     */
    public static int angularDistance(int bearing1, int bearing2) {
        int diff = (bearing1 - bearing2);
        if (diff < 0) diff = diff * -1;
        return (diff > 180) ? 360 - diff : diff;
    }
    
    /**
     * With linear true, as called here: 1 when the current heading is within 30 of both earlier
     * headings, 2 when it is close only to the previous one, 3 when close only to the older one, 4
     * when only those two agree, and 5 otherwise.
     */
    private static int classifyPattern(int[] bearings, boolean linear) {
        
        int a = 2;
        int b = 0;
        
        if (!linear) {
            a = 0;
            b = 2;            
        }
        
        boolean d1 = angularDistance(bearings[offsetIndex(b)], bearings[offsetIndex(1)]) <= 30;
        boolean d2 = angularDistance(bearings[offsetIndex(b)], bearings[offsetIndex(a)]) <= 30;
        boolean d3 = angularDistance(bearings[offsetIndex(1)], bearings[offsetIndex(a)]) <= 30;
           
        if (d1 && d2) return 1;
        if (d1) return 2;
        if (d2) return 3;
        if (d3) return 4;
        
        return 5;
    }
    
    /**
     * Same scale over one bearings row with s false: column 2, from the latest fix, is checked
     * against columns 1 and 0, then column 1 against column 0.
     */
    private static int classifyTriple(int[] bearings, boolean s) {
        
        int a = 2;
        int b = 0;
        
        if (!s) {
            a = 0;
            b = 2;            
        }
        
        boolean d1 = angularDistance(bearings[b], bearings[1]) <= 30;
        boolean d2 = angularDistance(bearings[b], bearings[a]) <= 30;
        boolean d3 = angularDistance(bearings[1], bearings[a]) <= 30;
        
        if (d1 && d2) return 1;
        if (d1) return 2;
        if (d2) return 3;
        if (d3) return 4;
        
        return 5;
    }
    
    /**
     * With s false, column 2 is the nearest bearing; heading 90 with row {80, 95, 100} gives a
     * mean of 100 and 95 of 97, which is 7 away, so the result is 1.
     */
    private static int classifyPoint(int heading, int[] bearings, boolean s) {
        int a, b;
        if (!s) {
            a = 0;
            b = 2;
        }
        else {
            a = 2;
            b = 0;
        }
        
        if (angularDistance(heading, (bearings[b]+bearings[1])/2) <= 30) return 1;
        else if (angularDistance(heading, (bearings[b]+bearings[1]+bearings[a])/3) <= 45) {
            return 2;
        }
        else if (angularDistance(heading, bearings[1]) <= 45 
        || angularDistance(heading, (bearings[b]+bearings[1])/2) <= 45
        || angularDistance(heading, (bearings[1]+bearings[a])/2) <= 30) {
            return 3;
        } 
        
        if (angularDistance(heading, bearings[a]) <= 45
        || angularDistance(heading, (bearings[a]+bearings[b])/2) <= 45) {
            return 4;
        }                    
        
        return 5;
    }
    
    /**
     * With n false, column 2 is the latest step; {150, 80, 40} gives 1, while {50, 40, 20} gives 4
     * because only the latest step exceeds 10 and the 30 and 100 pair fails.
     */
    private static int classifyDistance(int[] d, boolean n) {
        
        int a = 2;
        int b = 0;
        
        if (!n) {
            a = 0;
            b = 2;
        }
        
        // offsetIndex(1) is the previous fix's row, so qa is this fix's latest step minus the
        // previous fix's; a change of 6000 or more either way scores 5 at once.
        int qa = d[b]-distances[offsetIndex(1)][b]; 
        if (qa >= 6000 || qa <= -6000) return 5;
        
        if (d[b] > 30 && d[1] > 60 && d[a] > 100) return 1;
        if (d[b] > 30) return 2;
        if (d[b] > 10 && d[1] > 30 && d[a] > 100) return 3;
        if (d[b] > 10 || (d[1] > 30 && d[a] > 100)) return 4;
        
        return 5;
    }
}
