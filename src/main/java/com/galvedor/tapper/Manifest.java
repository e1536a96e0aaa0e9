package com.galvedor.tapper;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission GCM requires, named after the app package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.galvedor.tapper.permission.C2D_MESSAGE";
    }
}
