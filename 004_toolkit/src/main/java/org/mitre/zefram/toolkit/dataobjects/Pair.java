package org.mitre.zefram.toolkit.dataobjects;

/**
 * Two values held together. Its JSON form is {"first":..,"second":..}, which ZeframGson decodes back into a Pair.
 */
public class Pair<A, B> {

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    private A first;
    private B second;
}
