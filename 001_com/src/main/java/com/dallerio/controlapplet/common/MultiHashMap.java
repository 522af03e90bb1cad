package com.dallerio.controlapplet.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * MultiHashMap acts like a HashMap except that a key can have more than
 * one value associated with it.
 */
public class MultiHashMap<K, V> implements Serializable{

    private HashMap<K, ArrayList<V>> hashMap = new HashMap<K, ArrayList<V>>();

    public MultiHashMap() {
    }

    /**
     * Values are appended, so duplicates under one key are kept. Returns the value passed in.
     */
    public Object put (K key, V value) {
        if (hashMap.containsKey(key)) {
            ArrayList<V> values = hashMap.get(key);
            values.add(value);
        }
        else {
            ArrayList<V> values = new ArrayList<V>();
            values.add(value);
            hashMap.put(key, values);
        }
        return value;
    }

    public boolean containsKey(K key) {
        return hashMap.containsKey(key);
    }

    public boolean containsValue (K key, V value) {
        if (hashMap.containsKey(key)) {
            if (hashMap.get(key).contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the key together with all its values.
     */
    public void remove (K key) {
        hashMap.remove(key);
    }

    public void removeValue(K key, V value) {
        if (hashMap.containsKey(key)) {
            ArrayList<V> values = hashMap.get(key);
            // Removes only the first matching value. Dropping the key once its list empties keeps
            // every stored key mapped to a non-empty list.
            values.remove(value);
            if (values.isEmpty())
                hashMap.remove(key);       // no more values for this key, remove key
        }
    }

    public Set<K> keySet() {
        return hashMap.keySet();
    }

    /**
     * Returns the stored list itself, or null for an unknown key. Changes to the list change the
     * map.
     */
    public ArrayList<V> getValues(K key) {
        return hashMap.get(key);
    }

    /** unlike getValues(), never returns null:
     * returns the iterator of a shared empty list if the key has no values
     * @param key
     * @return an <Iterator>
     */

    private ArrayList<V> emptyList = new ArrayList<V>();

    public Iterator<V> iterator(K key) {
        ArrayList<V> values = hashMap.get(key);
        if (values == null)
            return emptyList.iterator();
        else
            return values.iterator();
    }

    public void clear() {
        hashMap.clear();
    }

    public void print() {
        for (K key : hashMap.keySet()) {
            System.out.println("Key = " + key);
            Iterator<V> values = iterator(key);
            while (values.hasNext()) {
                System.out.println("Value = " + values.next());
            }
        }
    }
}
