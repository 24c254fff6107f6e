/*
 * Which way a lens points, stored in each LensCapability's facing field.
 */
package com.galvono.shotset.resolve

enum class Facing { Back, Front }
