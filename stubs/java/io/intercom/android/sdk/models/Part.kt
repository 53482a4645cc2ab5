// Stand-in for the Intercom SDK's models (see Avatar): a conversation part is a list of text blocks.
package io.intercom.android.sdk.models

class Block(val text: String)

class Part(val blocks: List<Block>)
