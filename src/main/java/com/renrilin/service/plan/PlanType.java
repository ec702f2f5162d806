/*
 * Names the two kinds of plan, backup and security, as enum constants.
 */
package com.renrilin.service.plan;

/**
 * The kind of a plan: a backup plan or a security plan.
 */
public enum PlanType {
    BACKUP,
    SECURITY
}
