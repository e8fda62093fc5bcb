package com.pb.spectrum.platform.server.config.core.folder.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.server.config.api.folder.FolderItem;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="@type", include = JsonTypeInfo.As.PROPERTY)
@JsonTypeName(value="Folder")
@JsonSubTypes(
        {
                @JsonSubTypes.Type(value= FolderItem.class, name="FolderItem")
        }
)
/**
 * Used to coerce POJO's based on name instead of actual property of the actual class
 */
public abstract class FolderMixin {
}
