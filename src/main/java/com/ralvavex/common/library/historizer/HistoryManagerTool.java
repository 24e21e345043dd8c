/*
 * Keeps an undo/redo history for one Historizable as byte snapshots from its save method, held in
 * a fixed-size array. currentIndex is the slot the next snapshot fills, and stateCount bounds the
 * slots holding history, so stored slots above currentIndex are what forward can reach. Going back
 * first stores the present state in the current slot, then steps down, restores that slot and
 * clears it. saveState, removeHistoryState, clean and successful goBack and forward calls each end
 * by notifying listeners in the order they were added.
 */
package com.ralvavex.common.library.historizer;

import com.ralvavex.common.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class HistoryManagerTool implements HistoryManager {

    private Object[] states;
    private int stateCount;
    private int currentIndex;
    private final Vector listeners = new Vector(1);
    private final Historizable historizable;

    public HistoryManagerTool(Historizable pHistorizable, int pNbState) {
        historizable = pHistorizable;
        states = new Object[pNbState];
        clean();
    }

    /**
     * Keeps the lowest, oldest snapshots that fit and pulls currentIndex onto the last slot. With
     * four snapshots, currentIndex 4 and a new size of 3, stateCount becomes 3 and currentIndex 2.
     * No listener is notified.
     */
    public void resizeStates(int pNewSize) {
        Object[] old = states;
        states = new Object[pNewSize];
        int length = pNewSize > stateCount ? stateCount : pNewSize;
        if (length > 0) {
            System.arraycopy(old, 0, states, 0, length);
        }
        stateCount = length;
        if (currentIndex >= pNewSize) {
            currentIndex = pNewSize > 0 ? pNewSize - 1 : 0;
        }
    }

    /**
     * Returns null when save throws IOException. Callers treat null as nothing captured, so a
     * failed capture adds or updates nothing.
     */
    private byte[] captureState() {
        ByteArrayOutputStream stateOut = new ByteArrayOutputStream();
        try {
            historizable.save(stateOut);
        } catch (IOException e1) {
            Log.log(8, "IOException in addHistoryState/updateCurrentState --> not historized", e1);
            return null;
        }
        return stateOut.toByteArray();
    }

    @Override
    public void saveState() {
        addState(captureState());
        notifyListeners();
    }

    @Override
    public void removeHistoryState() {
        // Only moves the position back: the latest snapshot stays in its slot until the next save
        // overwrites it, and at position 0 this only logs.
        Log.logIf(8, currentIndex <= 0, "removeHistoryState but no available historyState!");
        if (currentIndex > 0) {
            currentIndex--;
        }
        notifyListeners();
    }

    private boolean updateCurrentState() {
        if (currentIndex < 0) {
            Log.log(8, "No state added ! AddHistory state before updating it!");
            return false;
        }
        byte[] currentState = captureState();
        if (currentState != null) {
            states[currentIndex] = currentState;
            if (stateCount < currentIndex + 1) {
                stateCount = currentIndex + 1;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean hasHistory() {
        return currentIndex > 0;
    }

    /**
     * An IOException from restore is only logged, and the slot is still cleared. A
     * RestoreStateException leaves the slot untouched and reaches the caller.
     */
    private void restoreCurrentState() throws RestoreStateException {
        final ByteArrayInputStream stateIn = new ByteArrayInputStream((byte[])states[currentIndex]);
        try {
            historizable.restore(stateIn);
        } catch (IOException e) {
            Log.log(8, "IOException in back/forward --> not restored ?", e);
        }
        states[currentIndex] = null;
    }

    @Override
    public void goBack() throws RestoreStateException {
        if (!hasHistory()) {
            Log.log(4, "backward not possible");
            throw new RestoreStateException(RestoreStateException.STATE_NOT_AVAILABLE);
        }
        // Store the present state in the current slot before stepping back, so forward can return
        // to it. After two saves (currentIndex 2, stateCount 2), this writes slot 2, sets
        // stateCount 3 and then restores slot 1.
        updateCurrentState();
        Log.logIf(8, currentIndex <= 0, "must not be !!!");
        currentIndex--;
        restoreCurrentState();
        notifyListeners();
    }

    @Override
    public boolean canGoForward() {
        return stateCount - currentIndex > 1;
    }

    @Override
    public void forward() throws RestoreStateException {
        if (!canGoForward()) {
            Log.log(4, "forward not possible");
            throw new RestoreStateException(RestoreStateException.STATE_NOT_AVAILABLE);
        }
        if (updateCurrentState()) {
            Log.checkCondition(false, "should not reach");
        }
        currentIndex++;
        restoreCurrentState();
        if (currentIndex >= stateCount - 1) {
            stateCount = currentIndex;
        }
        notifyListeners();
    }

    @Override
    public void clean() {
        for (int i = 0; i < stateCount; i++) {
            states[i] = null;
        }
        stateCount = 0;
        currentIndex = 0;
        notifyListeners();
    }

    private void addState(byte[] pState) {
        if (pState == null) {
            Log.log(8, "An History Element must not be null --> not added");
            return;
        }
        if (states.length <= 0) {
            return;
        }
        // With capacity 3 and two snapshots, the third goes to slot 2 and currentIndex reaches 3.
        // The array then shifts left, dropping slot 0, and currentIndex returns to 2.
        states[currentIndex] = pState;
        currentIndex++;

        // shift last element because of limit
        if (currentIndex >= states.length) {
            Log.log(4, "history too small and full (" + states.length + ") --> first element lost");
            System.arraycopy(states, 1, states, 0, states.length - 1);
            currentIndex--;
        }

        // old forward are no more available
        for (int j = currentIndex; j < stateCount; j++) {
            // A save made after going back drops every forward state above it.
            states[j] = null;
        }
        stateCount = currentIndex;
    }

    @Override
    public void addListener(EventListener pListener) {
        listeners.addElement(pListener);
    }

    @Override
    public void removeListener(EventListener pListener) {
        listeners.removeElement(pListener);
    }

    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            ((EventListener)listeners.elementAt(i)).onChanged();
        }
    }
}
