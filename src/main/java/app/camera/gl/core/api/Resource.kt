package app.camera.gl.core.api

/**
 * Something held while a block runs (see useWith).
 */
interface Resource
