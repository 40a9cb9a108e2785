/*
 * User roles with numeric values: Admin is 1 and MobileUser is 2.
 */
package com.brarora.model;

public enum UserRole {
    Admin(1),
    MobileUser(2);

    public int value;

    UserRole(int value) {
        this.value = value;
    }
}
