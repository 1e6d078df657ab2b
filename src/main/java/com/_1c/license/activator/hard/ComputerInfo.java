package com._1c.license.activator.hard;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Содержит список всех считанных параметров с компьютера.
 */
public class ComputerInfo {

    /**
     * Все считанные параметры с компьютера.
     */
    private List<CompResource> resources = new LinkedList<>();

    public List<CompResource> getResources() {
        return resources;
    }

    public void addResource(CompResource resource) {
        resources.add(resource);
    }

    /**
     * Первый ресурс, имя которого содержит код.
     *
     * @param mark буквенно-цифровой код ресурса.
     */
    public Optional<CompResource> getResourceForMark(String mark) {
        // Returns the first match in insertion order; empty when nothing matches.
        return getResourcesForMark(mark).stream().findFirst();
    }

    /**
     * Все ресурсы, имя которых содержит код (без учёта регистра).
     *
     * @param mark буквенно-цифровой код ресурса.
     */
    public List<CompResource> getResourcesForMark(String mark) {
        // The match is a case-insensitive substring test, so "cpu" also matches a name containing
        // "CPU".
        return resources.stream().filter(r -> r.getName().toLowerCase().contains(mark.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * Получает используемый ресурс для данной платы.
     *
     * @param mark   обозначение платы.
     * @param index номер части значения ресурса
     * @return пустая строка или данные ресурса.
     */
    public String getResourceForPart(String mark, int index) {
        Optional<CompResource> resource = getResourceForMark(mark);
        // An absent resource gives "", not null.
        return resource.map(compResource -> compResource.getPart(index)).orElse("");
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (CompResource resource : resources) {
            sb.append(resource.getName()).append(" : ").append(resource.getValue());
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (resources == null) {
            return 0;
        }
        for (CompResource r : resources) {
            // Combines element hashes in list order, the same formula as List.hashCode.
            result = prime * result + ((r == null) ? 0 : r.hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComputerInfo other = (ComputerInfo) obj;
        // Order is ignored: the lists must have the same size, and every element of this list must
        // be found in the other.
        if (resources.size() != other.resources.size()) {
            return false;
        }
        for (CompResource r : resources) {
            if (!other.resources.contains(r)) {
                return false;
            }
        }
        return true;
    }
}
